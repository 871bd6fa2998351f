/*
 * Pairs a type string with optional tier entries whose mutable receive flag starts false.
 */
package com.elmevex.royalq.module

data class GiftOptionBean(
    val type:String
) {
    data class ListBean(
        val amount:String? ,
        val reward:String? ,
        val reached:String?
    ){
        var receive:Boolean=false
    }
    var list:List<ListBean>?=null
}
