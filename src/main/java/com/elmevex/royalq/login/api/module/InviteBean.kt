/*
 * Bundles invite records with a total count and a nested today value.
 */
package com.elmevex.royalq.login.api.module

data class InviteBean(
    val `data`: Data,
    val list: List<ListBean>,
    val total: Int
) {
    data class Data(
        val today: Int
    )

    /**
     * create_at is a Long, and no field here allows null.
     */
    data class ListBean(
        val inviter: String,
        val nickname: String,
        val uid: String,
        val username: String,
        val create_at:Long,
    )
}
