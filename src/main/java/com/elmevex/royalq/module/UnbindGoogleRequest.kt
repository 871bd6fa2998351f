package com.elmevex.royalq.module

/** 解绑 Google 验证码 */
data class UnbindGoogleRequest(
    val code: String,
    val answer: Map<String, String>?,
)
