/*
 * Holds a fan's trader data alongside its positions.
 */
package com.elmevex.royalq.module

data class FollowPositionBean(
        val fan: TraderBean
) {
    /**
     * Declared in the body, so it stays null until set and is left out of equals, hashCode and
     * copy.
     */
    var position: List<PositionBean>? = null
}
