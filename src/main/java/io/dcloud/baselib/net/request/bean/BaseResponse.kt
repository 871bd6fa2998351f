/*
 * Generic reply envelope with string code, message, payload and total.
 */
package io.dcloud.baselib.net.request.bean

data class BaseResponse<out T>(
    val code : String,
    val msg : String,
    val data : T,
    val total : Int
)
