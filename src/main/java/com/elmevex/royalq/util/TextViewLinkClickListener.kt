/*
 * Callback that CustomLinkMovementMethod uses to hand over a tapped link's url.
 */
package com.elmevex.royalq.util

interface TextViewLinkClickListener {
    fun onLinkClicked(link: String)
}
