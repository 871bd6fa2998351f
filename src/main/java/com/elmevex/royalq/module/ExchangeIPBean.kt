package com.elmevex.royalq.module

/**
 * Immutable pair; equality and hashing compare both exchange and ip.
 */
data class ExchangeIPBean(
        val exchange: String,// Exchange 名称
        val ip: String // Exchange 相应网络的 IP 地址
)
