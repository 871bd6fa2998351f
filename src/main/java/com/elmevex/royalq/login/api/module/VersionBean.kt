/*
 * Holds a version-check result parsed from JSON by Gson, with the upgrade flags, download
 * addresses, newest version and one text per locale. Serializable lets it be placed in an Intent
 * or Bundle.
 */
package com.elmevex.royalq.login.api.module

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each locale field reads the JSON key named in its SerializedName, for example "zh-CN" into
 * zh_CN, because hyphens can't appear in Kotlin property names.
 */
data class VersionBean(
    /**
     * 是否强制升级
     */
    val force: Boolean,
    val min: String,
    val url: String?,

    /**
     * 最新版本apk下载地址
     */
    val apkUrl: String?,
    /**
     * 当前最新版本号。如：1.0.0.1
     */
    val version: String,
    val endorsed: Boolean?,
    val store_offline: String?,
    /**
     * h5资源地址
     */
    val h5: String?,

    @SerializedName("en-US")
    val en_US: String,
    @SerializedName("ko-KR")
    val ko_KR: String,
    @SerializedName("th-TH")
    val th_TH: String,
    @SerializedName("vi-VN")
    val vi_VN: String,
    @SerializedName("zh-CN")
    val zh_CN: String,
    @SerializedName("zh-HK")
    val zh_HK: String,
    @SerializedName("ja-JP")
    val ja_JP: String,
    @SerializedName("ru-RU")
    val ru_RU: String,
    @SerializedName("ms-MY")
    val ms_MY: String,
    @SerializedName("id-ID")
    val id_ID: String,
    @SerializedName("pt-BR")
    val pt_BR: String,
) : Serializable
