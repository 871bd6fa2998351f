/*
 * Unchecked exception carrying an exchange error code, optional message and request path.
 */
package com.elmevex.royalq.exchange.huobi.api

data class HuobiApiException(
    var err_code: String,
    var err_msg: String? = null,
    var url: String? = null
) : RuntimeException()
