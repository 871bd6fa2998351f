/*
 * Models a result string plus an optional tree of Serializable menu entries, where each entry may
 * nest its own children list.
 */
package io.dcloud.mvp.module

import java.io.Serializable

data class AnnounceTitleBean(
    val `data`: List<Data>?,
    val result: String
) {
    data class Data(
        val children: List<Data>?,
        val content: String?,
        val createtime: String?,
        val fatherid: Int,
        val fathername: String?,
        val level: Int,
        val menuid: Int,
        val sort: Int,
        val popup: Int
    ):Serializable
}
