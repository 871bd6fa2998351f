/*
 * Checks a withdrawal address against its chain. ETH needs 0x plus 40 hex digits. TRON needs 34
 * characters starting with T and a non-null Base58 check decode.
 */
package com.elmevex.royalq.coin.util

import java.util.regex.Pattern

object ChainUtil {

    fun checkAddress(address: String, coin_chain: String?): Boolean {
        if (coin_chain?.uppercase() == "ETH") {
            if (!Pattern.matches("^0x[0-9a-fA-F]{40}$", address)) {
                return false
            }
        } else if (coin_chain?.uppercase() == "TRON") {
            if (address.length != 34 || !address.startsWith("T")) {
                return false
            }
            return Base58.decode58CheckForShield(address) != null
        }

        // Any other chain, or a null chain, passes without checks.
        return true
    }


}
