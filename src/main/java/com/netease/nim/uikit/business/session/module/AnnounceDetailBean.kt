/*
 * Holds a parsed announcement-detail reply: a result string plus nullable data with one detail,
 * related entries and menu location.
 */
package com.netease.nim.uikit.business.session.module

data class AnnounceDetailBean (
    val data : Data?,
    val result:String
){
    data class Data (
        val docdet:Docdet?,
        val docml:List<Docml>,
        val fmenu:Fmenu
    )

    data class Docdet(
        val content:String?,//内容
        val createtime:String?,
        val menuid:Int,
        val showtime:String?,//显示时间
        val title:String?//标题
    )

    data class Docml(
        val content:String?,
        val createtime:String?,
        val menuid:Int
    )

    /**
     * Locates the document in a two-level menu by id and name at each level.
     */
    data class Fmenu(
        val ffid:Int,//一级目录
        val ffname:String?,//一级目录名
        val fid:Int,//二级目录
        val fname:String?//二级目录名
    )
}
