/*
 * Holds a page of announcements: a total count and a nullable list of entries with ids, country
 * ids and Long timestamps.
 */
package io.dcloud.mvp.module

data class AnnounceBean(
    val list: List<X>?,
    val total: Int
) {
    data class X(
        val new_text: NewText,
        val announceswitch: String,
        val country: List<Int>?,
        val id: Int,
        val create_at: Long,
        val update_at: Long
    )

    /**
     * Each of the eight language keys holds a non-null String.
     */
    data class NewText(
        val en_us: String,
        val ko_kr: String,
        val th_th: String,
        val vi_vn: String,
        val zh_cn: String,
        val zh_hk: String,
        val zn_cn: String,
        val zn_hk: String
    )
}
