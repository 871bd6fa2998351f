/*
 * Converts between dash-separated contract codes and plain symbols, and pulls readable details out
 * of error replies.
 */
package com.elmevex.royalq.exchange.huobi

object HuobiInfo {
    fun getSymbol(contract_code: String): String {
        // Drops every dash, e.g. BTC-USDT becomes BTCUSDT.
        return contract_code.replace("-", "")
    }
    // 调用反向：BTCUSDT --> BTC-USDT
    fun getContractCode(symbol: String): String {
        // Symbols not ending in USDT come back unchanged.
        return if (symbol.endsWith("USDT")) symbol.removeSuffix("USDT") + "-USDT" else symbol
    }

    // 判断签名错误是否由提交时间无效或时间格式错误引起
    fun isTimeWrong(err_code: String, err_msg: String?): Boolean {
        return (err_code == "api-signature-not-valid" && err_msg?.startsWith("Signature not valid: Invalid submission time or incorrect time format")
            ?: false)
    }

    fun getErrorMsg(err_msg: String?): String? {
        if (!err_msg.isNullOrEmpty()) {
            val hint = err_msg.lastIndexOf("[")
            if (hint != -1) {
                // Keeps the text after the last "[" and drops the final character, e.g. "x [bad]"
                // gives "bad".
                return err_msg.substring(hint + 1, err_msg.length - 1)
            }
            return err_msg
        }
        return null
    }


}
