package com.elmevex.royalq.module

data class ArticlePublishRequest(
    val gid: Long,  // 板块ID
    val title: String,  // 标题
    val content: String,  //内容
    val pictures: List<Long>,  //图片（ id 列表）
    val type: String  // 类型
) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it.
     */
    var id: Long? = null  //更新帖子的时候, 传的 id
}
