/*
 * Paged reply envelope: code, message and total, with nullable data holding the list and its
 * count.
 */
package io.dcloud.baselib.net.request.bean

data class BaseListResponse<out T>(
    val code : String,
    val msg : String,
    val data : DataBean<T>?,
    val total : Int
) {
    data class DataBean<out T>(
        val list : T,
        val total : Int
    )
}
