package com.elmevex.royalq.module

/** 解绑手机验证码：mobile_code + answer */
data class UnbindMobileRequest(
    val mobile_code: String,
    val answer: Map<String, String>?,
)
