/*
 * Carries out the option the user picked in the article action dialog for one article at a given
 * list position, sending each option to the host activity, another screen or the app-wide bus.
 */
package com.elmevex.royalq.circle

import androidx.appcompat.app.AlertDialog
import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.ArticleActionDialog
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean

class ArticleActionCallback(
    private val activity: CircleHomeActivity,
    private val position: Int,
    private val bean: CircleArticleBean
) : ArticleActionDialog.Callback {

    /**
     * Each branch matches a fixed key sent by the dialog, and any other key is ignored.
     */
    override fun onItemClick(type: String) {
        when (type) {
            "share" -> {
                //分享
                activity.backRefresh = false
                // Share clears the activity's backRefresh flag before leaving, while edit and
                // publish set it.
                ArticleShareActivity.start(activity, bean.id)
            }
            "edit" -> {
                //编辑
                activity.backRefresh = true
                // Passing the bean opens the publish screen with this article instead of starting
                // an empty one.
                ArticlePublishActivity.start(activity, activity.circleId, bean)
            }
            "delete" -> {
                //删除
                AlertDialog.Builder(activity)
                    .setMessage(activity.resources.getString(R.string.delete_article_tips))
                    .setNegativeButton(activity.resources.getString(R.string.cancel), null)
                    .setPositiveButton(activity.resources.getString(R.string.confirm)) { dialog, _ ->
                        dialog.dismiss()
                        // Deleting happens only after the user confirms, and cancel just closes
                        // the dialog.
                        activity.articleDel(bean)
                    }.show()
            }
            "complaint" -> {
                //投诉
                CircleComplaintActivity.start(activity, bean.id, "article")
            }
            "essence" -> {
                //精华
                activity.highlight(position, bean)
            }
            "blacklist" -> {
                // The article id is recorded in the shared blacklist first, so anything that
                // reacts to the bus event already sees it.
                SystemCenter.getInstance().addDynamicsBlack(bean.id)
                //黑名单
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_DYNAMICS_BLACKLIST))
            }
        }
    }

}
