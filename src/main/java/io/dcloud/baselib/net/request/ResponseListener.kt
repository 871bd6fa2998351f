/*
 * Callback receiving either a parsed result or an error code and message.
 */
package io.dcloud.baselib.net.request

interface ResponseListener<T>{
    fun onSuccess(t:T)
    fun onError(code:Int,msg:String)
}
