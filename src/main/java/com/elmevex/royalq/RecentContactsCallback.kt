/*
 * Hands recent contacts loaded by the IM SDK to the main activity. The list and the loaded flag
 * are set before onRecentContactsLoaded is called, so that method sees both. Failures and
 * exceptions are ignored, leaving the flag unchanged.
 */
package com.elmevex.royalq

import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.model.RecentContact

class RecentContactsCallback(private val activity: MainActivity) : RequestCallback<List<RecentContact>> {
    // 成功
    override fun onSuccess(recents: List<RecentContact>?) {
        activity.loadedRecents = recents
        activity.msgLoaded = true
        activity.onRecentContactsLoaded()
    }

    // 失败
    override fun onFailed(code: Int) {}

    // 错误
    override fun onException(exception: Throwable?) {}
}
