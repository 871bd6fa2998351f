package com.elmevex.royalq.login.api.module

/**
 * 轮播图数据类
 */
data class BannerBean(
    val countries: List<Int>?,
    val image: String, //图片路径
    val link: String, //链接地址
    val mark: String, //备注信息

)
