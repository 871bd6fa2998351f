/*
 * Runtime error carrying code, payload, message and url; result sits outside data-class equality.
 */
package io.dcloud.baselib.net.request.exception

 data class ApiException(var code: Int, var data: String? = null, var msg: String? = null, var url: String? = null) : RuntimeException(){

     var result: String? = null

     @JvmName("msgOf") fun getMsg() = msg


}
