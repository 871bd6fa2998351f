/*
 * Handles the server's reply to toggling an article's essence flag by toasting the result,
 * flipping the local flag and redrawing that list row.
 */
package com.elmevex.royalq.circle

import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.module.CircleArticleBean
import io.dcloud.baselib.showToast

class HighlightObserver(
    private val bean: CircleArticleBean,
    private val activity: CircleHomeActivity,
    private val position: Int
) : DefaultObserver<JsonObject>() {

    override fun onSuccess(t: JsonObject) {
        // The toast is chosen from the state before the toggle, so an article that was not
        // highlighted reports "set".
        if (!bean.highlight) {
            showToast(activity, activity.resources.getString(R.string.essence_set_success))
        } else {
            showToast(activity, activity.resources.getString(R.string.essence_unset_success))
        }
        // The local flag flips only on success, so a failed request leaves the row as it was.
        bean.highlight = !bean.highlight
        activity.adapter?.notifyItemChanged(position)
    }

}
