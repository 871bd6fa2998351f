/*
 * Normalises Kraken asset codes to display names. For pair base and quote codes, a leading prefix
 * letter is removed first, and then XBT and XDG are renamed to BTC and DOGE. Websocket names get
 * only the renaming. A separate helper tests whether text parses as a JSON object.
 */
package com.elmevex.royalq.exchange.kraken

import org.json.JSONObject

object KrakenUtil {

    fun getBaseAltName(base: String?): String? {
        var baseAltName: String? = base
        // Only codes starting with X change. For example, XXBT becomes XBT and then BTC, and XETH
        // becomes ETH. Null and other codes pass through unchanged.
        if (baseAltName?.startsWith("X") == true) {
            baseAltName = baseAltName.substring(1)
            if (baseAltName == "XBT") {
                baseAltName = "BTC"
            } else if (baseAltName == "XDG") {
                baseAltName = "DOGE"
            }
        }
        return baseAltName
    }

    fun getQuoteAltName(quote: String?): String? {
        var quoteAltName: String? = quote
        if (quoteAltName?.startsWith("X") == true) {
            quoteAltName = quoteAltName.substring(1)
            if (quoteAltName == "XBT") {
                quoteAltName = "BTC"
            } else if (quoteAltName == "XDG") {
                quoteAltName = "DOGE"
            }
        } else if (quoteAltName?.startsWith("Z") == true) {
            quoteAltName = quoteAltName.substring(1)
        }
        return quoteAltName
    }

    fun getWsAssetAltName(asset: String?): String? {
        var name: String? = asset
        if (name == "XBT") {
            name = "BTC"
        } else if (name == "XDG") {
            name = "DOGE"
        }
        return name
    }

    fun isJsonObject(text: String): Boolean {
        return try {
            JSONObject(text)
            true
        } catch (e: Exception) {
            false
        }
    }
}
