/*
 * Sets the activity's backRefresh flag, then opens an empty article publish screen for this
 * circle.
 */
package com.elmevex.royalq.circle

/**
 * 发表新的动态
 */
internal class PublishArticleAction(private val activity: CircleHomeActivity) : () -> Unit {
    override fun invoke() {
        activity.backRefresh = true
        ArticlePublishActivity.start(activity, activity.circleId)
    }

}
