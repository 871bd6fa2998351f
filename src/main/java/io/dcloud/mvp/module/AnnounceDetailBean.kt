/*
 * Holds a detail response: a result string and a nullable data block with an optional detail
 * document, a list of related items and a menu record.
 */
package io.dcloud.mvp.module

data class AnnounceDetailBean(
    val data: Data?,
    val result: String
) {
    data class Data(
        val docdet: Docdet?,
        val docml: List<Docml>,
        val fmenu: Fmenu
    )

    /**
     * Only menuid is non-null here.
     */
    data class Docdet(
        val content: String?,
        val createtime: String?,
        val menuid: Int,
        val showtime: String?,
        val title: String?
    )

    data class Docml(
        val content: String?,
        val createtime: String?,
        val menuid: Int
    )

    data class Fmenu(
        val ffid: Int,
        val ffname: String?,
        val fid: Int,
        val fname: String?
    )
}
