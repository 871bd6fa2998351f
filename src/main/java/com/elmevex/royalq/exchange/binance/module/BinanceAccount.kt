package com.elmevex.royalq.exchange.binance.module

/**
 * Binance account data.
 */
class BinanceAccount {
    /**
     * An asset's balance. transferAmount is what converting it would give, set by the convert
     * screens.
     */
    data class Balance(
        val asset: String,
        val free: String,
        val locked: String?
    ) {
        var transferAmount: String = "0"
    }
}
