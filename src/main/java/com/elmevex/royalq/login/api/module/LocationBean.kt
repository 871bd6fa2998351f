package com.elmevex.royalq.login.api.module

import java.io.Serializable

/**
 * 国家/地区数据类
 */
data class LocationBean(
    val area_code: String,
    val id: Int,
    val name_ab: String,
    val name_cn: String,
    val name_en: String,
    val sort: String,
    val status: String,
    val picture: String,
    val certification: Int
):Serializable
