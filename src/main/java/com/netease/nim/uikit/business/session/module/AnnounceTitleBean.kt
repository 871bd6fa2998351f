/*
 * Holds an announcement menu reply whose Data nodes form a tree through children, each recording
 * level, parent and sort order.
 */
package com.netease.nim.uikit.business.session.module

import java.io.Serializable

data class AnnounceTitleBean (
    val data : List<Data>?,
    val result:String

){
    /**
     * Serializing a node also serializes its whole children subtree.
     */
    data class Data (
        val children:List<Data>?,//子分类
        val content:String? ,//内容
        val createtime:String? ,//创建时间
        val fatherid:Int ,//父节点id
        val fathername:String?,  //父节点名字
        val level:Int,//目录层级
        val menuid:Int,
        val sort:Int//排序
    ):Serializable


}
