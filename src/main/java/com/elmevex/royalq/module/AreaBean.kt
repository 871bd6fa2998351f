package com.elmevex.royalq.module

/**
 * 国家区域码
 * @property ab String
 * @property country_code String
 * @property country_name_cn String
 * @property country_name_en String
 * @property fee String
 * @constructor
 */
data class AreaBean(
    val ab: String,
    val country_code: String,
    val country_name_cn: String,
    val country_name_en: String,
    val fee: String
)
