/*
 * Handles a successful announcement-detail response by saving, in the current user's preferences,
 * which announcement menu id was shown and when, then passing the detail to the home fragment.
 */
package com.elmevex.royalq.home

import com.elmevex.royalq.api.observer.DefaultObserver
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.mvp.module.AnnounceDetailBean
import io.dcloud.mvp.module.AnnounceTitleBean

class AnnounceDetailObserver(private val bean: AnnounceTitleBean.Data, private val fragment: HomeFragment) : DefaultObserver<AnnounceDetailBean>() {

    override fun onSuccess(t: AnnounceDetailBean) {
        val id = UserInfo.getInstance().userBean?.id ?: ""
        SPUtils.getInstance(id).put("sp_announce", bean.menuid)

        val userId = UserInfo.getInstance().userBean?.id ?: ""
        SPUtils.getInstance(userId).put("sp_announce_time", System.currentTimeMillis())

        // Assigned before showAlertAnnouncement is called, so the detail is already on the
        // fragment when that call runs.
        fragment.announceDetailBean = t
        fragment.showAlertAnnouncement()

    }

    override fun onError(e: Throwable) {

    }
}
