/*
 * Models a news list result with a numeric code, a message and an optional list of items, each
 * carrying a quoted retweet.
 */
package com.elmevex.royalq.module

/**
 * data is nullable, so callers must handle a missing list separately from an empty one.
 */
data class CoinNewsBean(
    val code: Int,
    val data: List<ListBean>?,
    val msg: String
) {
    /**
     * One news item; issuetime is a Long, while goodhits, badhits and lookonhits are held as
     * strings and media elements are untyped.
     */
    data class ListBean(
        val actiontype: String,
        val avatar: String,
        val badhits: String,
        val content: String,
        val content_cn: String,
        val coverurl: String,
        val goodhits: String,
        val id: Int,
        val isrecommend: Boolean,
        val issuetime: Long,
        val istop: Boolean,
        val lookonhits: String,
        val media: List<Any>,
        val retweet: Retweet,
        val share_content: String,
        val shareimg: String,
        val shareurl: String,
        val source: String,
        val sourceurl: String,
        val title: String,
        val usercode: String,
        val userid: String,
        val username: String,
        val usertype: String,
        val userurl: String
    )

    /**
     * Quoted post present on every item, since ListBean.retweet is non-null.
     */
    data class Retweet(
        val account: String,
        val content: String,
        val content_cn: String,
        val media: List<Any>,
        val nickname: String
    )
}
