/*
 * Defines forty distinct integer codes, numbered from 100 to 139 with no gaps.
 */
package io.dcloud.baselib.rx

/**
 * These are compile-time constants, so callers inline the numbers. Each value is unique, which
 * lets a receiver tell events apart by the code alone, and a new code should take 140 to keep it
 * that way.
 */
object BusConstants {
    const val BUS_TOKEN_EXPIRED = 100
    const val BUS_UPDATE_ERROR = 101
    const val BUS_UPDATE_PROGRESS = 102
    const val BUS_UPDATE_FINISH = 103
    const val BUS_LOGIN_OUT = 104
    const val BUS_REFRESH_API = 105
    const val BUS_BIAN_MARKET = 106
    const val BUS_HUOBI_MARKET = 107
    const val BUS_UPDATE_USER = 108
    const val BUS_UPDATE_MARKET = 109
    const val BUS_UPDATE_BIAN_HOST = 110
    const val BUS_BIAN_SYMBOL = 111
    const val BUS_HUOBI_SYMBOL = 112
    const val BUS_UPDATE_LEVEL = 113
    const val BUS_REFRESH_USER = 114
    const val BUS_REFRESH_PRO = 115

    /**
     * The codes for one exchange are not contiguous: the names that mention COINBASE hold 116,
     * 117, 121 and 128. A receiver must therefore match such a group by listing its codes, not by
     * a numeric range.
     */
    const val BUS_COINBASE_MARKET = 116
    const val BUS_COINBASE_SYMBOL = 117

    const val BUS_PIN_LOCK = 118

    const val BUS_REFRESH_BINANCE_QUOTE = 119
    const val BUS_REFRESH_HUOBI_QUOTE = 120
    const val BUS_REFRESH_COINBASE_QUOTE = 121
    const val BUS_REFRESH_LEVEL = 122
    const val BUS_INDODAX_SYMBOL = 123
    const val BUS_INDODAX_MARKET = 124
    const val BUS_REFRESH_INDODAX_QUOTE = 125
    const val BUS_UPDATE_BINANCE_EXCHANGE = 126
    const val BUS_UPDATE_HUOBI_EXCHANGE = 127
    const val BUS_UPDATE_COINBASE_EXCHANGE = 128
    const val BUS_UPDATE_INDODAX_EXCHANGE = 129
    const val BUS_UPDATE_KRAKEN_EXCHANGE = 130
    const val BUS_KRAKEN_MARKET = 131
    const val BUS_KRAKEN_SYMBOL = 132
    const val BUS_REFRESH_KRAKEN_QUOTE = 133

    const val BUS_DYNAMICS_BLACKLIST = 134
    const val BUS_INSTRUCTOR_COMMENT_BLACKLIST = 135
    const val BUS_INSTRUCTOR_ADD = 136
    const val BUS_INSTRUCTOR_REMOVE = 137
    const val BUS_INSTRUCTOR_COMMENT = 138
    const val BUS_INSTRUCTOR_APPLY = 139

}
