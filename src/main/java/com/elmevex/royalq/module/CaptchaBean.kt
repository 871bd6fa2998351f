package com.elmevex.royalq.module

/**
 *  图形验证码
 * @property key String
 * @property offsetY String
 * @property piece String
 * @property wall String
 * @constructor
 */
data class CaptchaBean(
    val key: String,
    val offsetY: String,
    val piece: String,
    val wall: String
)
