/*
 * On a successful response, copies the invite code into the shared user info. A null body sets it
 * to null.
 */
package com.elmevex.royalq

import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.login.api.module.InviteCodeBean

import io.dcloud.component.common.utils.UserInfo

class InviteCodeObserver : ResponseObserver<InviteCodeBean>(){
    override fun onSuccess(t: InviteCodeBean?) {
        UserInfo.getInstance().invite = t?.invite_code
    }

}
