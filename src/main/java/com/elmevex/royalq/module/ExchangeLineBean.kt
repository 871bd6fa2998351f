package com.elmevex.royalq.module

data class ExchangeLineBean(
        val exchange: String, //Exchange 名称
        var apiUrl: String?, // Rest api网络
        var wsUrl: String? // Websocket 网络
) {
    /**
     * Body properties stay out of equals, hashCode, toString and copy.
     */
    var url: String? = null
    var speed: Long? = null
}
