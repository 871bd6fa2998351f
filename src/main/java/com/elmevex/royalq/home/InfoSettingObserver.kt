/*
 * When a request succeeds, this observer stores the eyes value under the key exchangeEyes in the
 * current user's info map, then calls updateUserInfo.
 */
package com.elmevex.royalq.home

import com.google.gson.JsonObject
import com.elmevex.royalq.api.observer.DefaultObserver

import io.dcloud.component.common.utils.UserInfo

import java.util.HashMap

class InfoSettingObserver(private val eyes: String) : DefaultObserver<JsonObject>() {
    override fun onSuccess(t: JsonObject) {
        // A missing info map is replaced with an empty HashMap first, so the put below has a map
        // to write into. If userBean or props is null, the safe calls skip the put, but
        // updateUserInfo still runs.
        if(UserInfo.getInstance().userBean?.props?.info == null) {
            UserInfo.getInstance().userBean?.props?.info = HashMap()
        }
        UserInfo.getInstance().userBean?.props?.info?.put("exchangeEyes", eyes)
        UserInfo.getInstance().updateUserInfo()
    }
}
