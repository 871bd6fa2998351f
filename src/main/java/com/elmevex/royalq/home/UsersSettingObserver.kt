/*
 * On success, records the chosen location's id as the cached user's country, saves the user info,
 * then resumes the fragment's activate-or-renew flow.
 */
package com.elmevex.royalq.home

import com.google.gson.JsonObject
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.login.api.module.LocationBean
import io.dcloud.component.common.utils.UserInfo

class UsersSettingObserver(
    val item: LocationBean,
    val fragment: ActivateFragment
) : DefaultObserver<JsonObject>() {
    override fun onSuccess(t: JsonObject) {
        val userInfo = UserInfo.getInstance().userBean
        // With no cached user, nothing is set, yet the save and the fragment call still run.
        userInfo?.props?.country = item.id
        UserInfo.getInstance().updateUserInfo()
        fragment.activeOrRenew()
    }
}
