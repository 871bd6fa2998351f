package com.elmevex.royalq.module

/**
 * 个人信息请求参数
 */
data class InfoRequest(
        val info: Map<String,Any?>,
        //邮箱验证码
        var email_code: String? = null,
        var google_code: String? = null
)
