/*
 * Passes the exchange API list from a successful response to the shared user info, which refreshes
 * its stored APIs. A null body is passed on as null.
 */
package com.elmevex.royalq

import com.elmevex.royalq.api.observer.ResponseObserver

import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserInfo

class UserApiObserver : ResponseObserver<MutableList<APIBean>>() {
    override fun onSuccess(t: MutableList<APIBean>?) {
        UserInfo.getInstance().refreshExchangeApi(t)
    }

}
