/*
 * Formats numeric strings for display, masks personal identifiers, compares dotted version strings
 * and throttles repeated clicks, all on one singleton object. The three number formatters share
 * one path: take the default locale but swap Arabic for English, build a NumberFormat, apply
 * optional fraction digits, rounding and grouping, optionally prefix "+" for positive values, then
 * wrap the text through unicodeLeftToRight. On any exception they return the input unchanged.
 * numberFormatLocal calls getDecimalNumber, which relies on noZero, to decide whether DOWN
 * rounding applies. lastClickTime is the only mutable state, shared by isFastClick and the
 * isFastClick property.
 */
package io.dcloud.baselib.util

import androidx.core.text.BidiFormatter
import androidx.core.text.TextDirectionHeuristicsCompat
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.pow

object OtherUtils {
    /**
     * Epoch milliseconds of the last click that isFastClick accepted; starting at 0 makes the
     * first call return false.
     */
    private var lastClickTime: Long = 0
    /**
     * Each read runs isFastClick() with the same side effect on lastClickTime; JvmName gives Java
     * callers the getter name fastClick so it does not clash with the method.
     */
    val isFastClick @JvmName("fastClick") get() = isFastClick()

    /**
     * 500ms 内 防止重复点击
     */
    fun isFastClick(): Boolean {
        val curClickTime = System.currentTimeMillis()
        // A gap of 1 to 499 ms is a repeat and leaves lastClickTime unchanged, so a burst is timed
        // from the last accepted click; a gap of 0 or a negative gap (clock moved back) is
        // accepted.
        if ((curClickTime - lastClickTime) in 1..499) {
            return true
        }
        lastClickTime = curClickTime
        return false
    }


    /**
     * 去掉后面的0
     */
    fun noZero(value: String?): String {
        // Empty input gives "0.00", while non-numeric text makes BigDecimal throw
        // NumberFormatException; "1.2300" gives "1.23" and "100" stays "100" because toPlainString
        // avoids "1E+2".
        return if (value.isNullOrEmpty()) {
            "0.00"
        } else {
            BigDecimal(value).stripTrailingZeros().toPlainString()
        }
    }

    /**
     * 去掉后面的0  BigDecimal
     */
    fun stripTrailingZeros(value: String?): String? {
        // Same stripping as noZero, but empty input yields null instead of "0.00".
        return if (value.isNullOrEmpty()) {
            null
        } else {
            BigDecimal(value).stripTrailingZeros().toPlainString()
        }
    }

    /**
     * 百分比 格式化 默认保留2位小数
     */
    fun percentNumberFormatLocal(
        value: String?,
        scale: Int? = null,
        roundingMode: RoundingMode? = null,
        isGroupingUsed: Boolean? = true,
        sign: Boolean? = false //是否正数+
    ): String? {
        // The percent instance multiplies by 100, so "0.1234" with default settings in an English
        // locale becomes "12.34%".
        if (value.isNullOrEmpty()) return value
        return try {
            var locale = Locale.getDefault()
            //阿拉伯地区使用ENGLISH
            if (locale.language == Locale("ar").language) {
                locale = Locale.ENGLISH
            }
            val instance: NumberFormat? =
                NumberFormat.getPercentInstance(locale)
            // A given scale fixes both minimum and maximum digits, padding zeros; without it only
            // the maximum of 2 is set, so 0.5 gives "50%".
            scale?.let {
                instance?.maximumFractionDigits = it
                instance?.minimumFractionDigits = it
            } ?: kotlin.run {
                instance?.maximumFractionDigits = 2
            }
            roundingMode?.let {
                instance?.roundingMode = it
            }
            // Locale instances group by default, so only false needs applying; true or null leaves
            // grouping on.
            isGroupingUsed?.let {
                if (!it) {
                    instance?.isGroupingUsed = it
                }
            }
            // "+" is added only for values above zero and is placed before the bidi wrap so it
            // stays on the left; zero and negatives keep the formatter's own sign.
            if (sign == true) {
                if (value.toDouble() > 0) {
                    unicodeLeftToRight("+" + instance?.format(value.toDouble()))
                } else {
                    instance?.format(value.toDouble())?.let {
                        unicodeLeftToRight(it)
                    }
                }
            } else {
                instance?.format(value.toDouble())?.let {
                    unicodeLeftToRight(it)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            value
        }
    }

    /**
     * BigDecimal-free helper: BidiFormatter adds Unicode direction marks so digits, signs and "%"
     * keep left-to-right order inside right-to-left text.
     */
    private fun unicodeLeftToRight(str: String): String {
        return BidiFormatter.getInstance().unicodeWrap(
            str,
            TextDirectionHeuristicsCompat.LTR
        )
    }

    /**
     * 不限定 默认保留20位小数
     */
    fun numberFormatLocal(
        value: String?,
        scale: Int? = null,
        roundingMode: RoundingMode? = null,
        isGroupingUsed: Boolean? = true,
        sign: Boolean? = false //是否正数+
    ): String? {
        if (value.isNullOrEmpty()) return value
        try {
            var locale = Locale.getDefault()
            //阿拉伯地区使用ENGLISH
            if (locale.language == Locale("ar").language) {
                locale = Locale.ENGLISH
            }
            val instance: NumberFormat? =
                NumberFormat.getInstance(locale)
            scale?.let {
                instance?.maximumFractionDigits = it
                instance?.minimumFractionDigits = it
            } ?: kotlin.run {
                // Twenty fraction digits means a value prints with as many decimals as the double
                // holds.
                instance?.maximumFractionDigits = 20
            }
            roundingMode?.let {
                // DOWN is applied only when the value has more significant decimals than scale, or
                // than 0 when scale is null; "1.239" with scale 2 gives 3 > 2, so it shows "1.23",
                // while other cases keep the formatter's default HALF_EVEN.
                if (it == RoundingMode.DOWN) {
                    if (getDecimalNumber(value) > (scale ?: 0)) {
                        instance?.roundingMode = it
                    }
                } else {
                    instance?.roundingMode = it
                }
            }
            isGroupingUsed?.let {
                if (!it) {
                    instance?.isGroupingUsed = it
                }
            }
            return if (sign == true) {
                if (value.toDouble() > 0) {
                    unicodeLeftToRight("+" + instance?.format(value.toDouble())!!)
                } else {
                    unicodeLeftToRight(instance?.format(value.toDouble())!!)
                }
            } else {
                unicodeLeftToRight(instance?.format(value.toDouble())!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return value
        }
    }

    /**
     * 只限定最大小数位数 默认最多20位小数
     */
    fun numberFormatLocalMax(
        value: String?,
        maxScale: Int? = null,
        roundingMode: RoundingMode? = null,
        isGroupingUsed: Boolean? = true,
        sign: Boolean? = false //是否正数+
    ): String? {
        if (value.isNullOrEmpty()) return value
        try {
            var locale = Locale.getDefault()
            //阿拉伯地区使用ENGLISH
            if (locale.language == Locale("ar").language) {
                locale = Locale.ENGLISH
            }
            val instance: NumberFormat? =
                NumberFormat.getInstance(locale)
            maxScale?.let {
                // Only the maximum is set, so zeros are not padded: "1.5" with maxScale 4 prints
                // "1.5".
                instance?.maximumFractionDigits = it
            } ?: kotlin.run {
                instance?.maximumFractionDigits = 20
            }
            roundingMode?.let {
                instance?.roundingMode = it
            }
            isGroupingUsed?.let {
                if (!it) {
                    instance?.isGroupingUsed = it
                }
            }
            return if (sign == true) {
                if (value.toDouble() > 0) {
                    unicodeLeftToRight("+" + instance?.format(value.toDouble())!!)
                } else {
                    unicodeLeftToRight(instance?.format(value.toDouble())!!)
                }
            } else {
                unicodeLeftToRight(instance?.format(value.toDouble())!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return value
        }
    }

    /**
     * 根据规定位数 获得最小面额
     */
    fun getDecimalForDigits(digits: Int): String {
        return if (digits == 0) {
            "1"
        } else {
            // For digits 2, 10.0.pow(2) is 100.0, and 1 divided by 100.0 gives "0.01"; the
            // division always terminates because the divisor is a power of ten.
            BigDecimal("1").divide(BigDecimal(10.0.pow(digits).toString()))
                .toPlainString()
        }
    }

    /**
     * 获得最小小数位数
     */
    fun getDecimalNumber(value: String?): Int {
        // Counts decimals after trailing zeros are stripped: "1.2300" becomes "1.23" and gives 2,
        // "100" gives 0; empty returns 0 before noZero's "0.00" could count as 2.
        if (value.isNullOrEmpty()) {
            return 0
        }
        val str = noZero(value)
        val index = str.indexOf('.')
        if (index != -1) {
            return str.length - index - 1
        }
        return 0
    }

    /**
     * 昵称 脱敏
     */
    fun markNickname(nickname: String?): String? {
        if (nickname.isNullOrEmpty()) {
            return nickname
        }
        val prefix = nickname[0]
        val sufix = nickname[nickname.length - 1]
        // Length 1 gives "*", 2 gives "a*", 3 gives "a*c", and any longer name gives first char,
        // two stars, last char, so "abcdef" becomes "a**f".
        return if (nickname.length == 1) {
            "*"
        } else if (nickname.length == 2) {
            "$prefix*"
        } else if (nickname.length == 3) {
            "$prefix*$sufix"
        } else {
            "$prefix**$sufix"
        }
    }

    /**
     * 用户名 脱敏
     */
    fun markUsername(username: String?): String? {
        if (username.isNullOrEmpty()) {
            return username
        }
        // The "." regex turns every character except line terminators into "*", keeping length:
        // under 4 fully masked, 4 keeps the first, 5 keeps first and last, 6 or more keep the
        // first two and the last, so "abcdefg" becomes "ab****g".
        return if (username.length < 4) {
            username.replace(".".toRegex(), "*")
        } else if (username.length == 4) {
            username[0] + username.substring(1).replace(".".toRegex(), "*")
        } else if (username.length == 5) {
            username[0] + username.substring(1, username.length - 1)
                .replace(".".toRegex(), "*") + username[username.length - 1]
        } else {
            username.substring(0, 2) + username.substring(2, username.length - 1)
                .replace(".".toRegex(), "*") + username[username.length - 1]
        }

    }

    /**
     * 邮箱 脱敏
     */
    fun markEmail(email: String?): String? {
        if (email.isNullOrEmpty()) {
            return email
        }
        val charIndex = email.lastIndexOf(".")
        return if (charIndex != -1) {
            val username = email.substring(0, charIndex + 1)
            if (username.length > 2) {
                username.substring(0, 2) + "***" + email.substring(username.length)
            } else {
                "***" + email.substring(username.length)
            }
        } else {
            email.substring(0, 1) + "***" + email.substring(email.length - 1)
        }
    }

    /**
     * id 脱敏
     */
    fun idMask(value: String?): String? {
        // Shorter than 7 characters is returned unmasked; otherwise first 3, ten stars and last 4,
        // so output is always 17 characters long.
        return if (value.isNullOrEmpty() || value.length < 7) {
            value
        } else {
            "${
                value.subSequence(
                    0,
                    3
                )
            }**********${value.substring(value.length - 4)}"
        }
    }

    /**
     * 获取脱敏手机号
     * 国家码 + 中间两位 + **** + 尾2位
     */
    fun getMaskMobile(mobile: String?): String? {
        if (mobile.isNullOrEmpty()) {
            return mobile
        }
        // Expects "code_number": "86_13812345678" gives first "86", second "13", last "78", so
        // "+86 13****78". Without an underscore firstGroup is empty and the substring starts at
        // index 1, so "13812345678" gives "+ 38****78".
        val firstGroup: String =
            if (mobile.indexOf("_", 0, false) != -1) {
                mobile.substring(0, mobile.indexOf("_", 0, false))
            } else {
                ""
            }
        val secondGroup: String = if (mobile.length > firstGroup.length + 3) {
            mobile.substring(
                firstGroup.length + 1,
                firstGroup.length + 3
            )
        } else {
            ""
        }
        val lastAG: String = if (mobile.length > firstGroup.length + secondGroup.length + 3) {
            mobile.substring(mobile.length - 2, mobile.length)
        } else {
            ""
        }
        return "+$firstGroup $secondGroup****$lastAG"
    }

    /**
     * 比较两个版本的大小
     * return 1 新版本较大  -1 旧版本较大  0 相等  -2 格式不符
     */
    fun compareVersions(oldVersion: String, newVersion: String): Int {
        // Accepts only digit groups joined by single dots; "1.2a", "1..2" and "" return -2 before
        // any parsing.
        if (!oldVersion.matches("[0-9]+(\\.[0-9]+)*".toRegex())) {
            return -2
        }
        if (!newVersion.matches("[0-9]+(\\.[0-9]+)*".toRegex())) {
            return -2
        }
        // split版本字符串为字符组
        val oldVersionArr = oldVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val newVersionArr = newVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // 找出较长的版本号长度
        val longLength = if (oldVersionArr.size > newVersionArr.size)
            oldVersionArr.size
        else
            newVersionArr.size
        var i = 0
        if (longLength > 0) {
            do {
                // Shared positions compare numerically, so "1.10" beats "1.9"; a segment beyond
                // Int range makes parseInt throw out of this method.
                val oldSubVersion = i < oldVersionArr.size && i < newVersionArr.size
                if (oldSubVersion) {
                    // 分别解析两个版本号的每段信息
                    val oldPath = Integer.parseInt(oldVersionArr[i])
                    val newPath = Integer.parseInt(newVersionArr[i])
                    if (oldPath > newPath) {
                        return -1
                    } else if (oldPath < newPath) {
                        return 1
                    }
                } else {
                    if (oldVersionArr.size > newVersionArr.size) {
                        var j = i
                        if(i<oldVersionArr.size){
                            do {
                                val oldPath = Integer.parseInt(oldVersionArr[j])
                                j++
                                if (oldPath > 0) {
                                    return -1
                                }
                            } while (j < oldVersionArr.size)
                        }
                        return 0
                    } else if (oldVersionArr.size < newVersionArr.size) {
                        var j = i
                        if(i<newVersionArr.size){
                            do {
                                val oldPath = Integer.parseInt(newVersionArr[j])
                                j++
                                if (oldPath > 0) {
                                    return 1
                                }
                            } while (j < newVersionArr.size)
                        }
                        return 0
                    }
                }
            } while (++i < longLength)
        }
        return 0

    }

    /**
     * 去掉文本换行符
     */
    fun removeLine(value: String?): String {
        // Inside brackets "*" is literal, so this strips all whitespace and asterisks: "a * b\n"
        // becomes "ab"; null gives "".
        return value?.replace("[\\s*\t\n\r]".toRegex(), "") ?: ""
    }

    /**
     * 根据价格大小 获取最大位数
     */
    fun getMaxScale(price: String?): Int {
        if (price.isNullOrEmpty()) {
            return 2
        }
        // Larger values get fewer decimals: 1234.5 / 1000 truncates to 1, so 5. Values under 10,
        // including zero and every negative, reach 8; non-numeric text throws
        // NumberFormatException.
        val balance = price.toDouble()
        if ((balance / 1000000).toInt() > 0) {
            return 2
        }
        if ((balance / 100000).toInt() > 0) {
            return 3
        }
        if ((balance / 10000).toInt() > 0) {
            return 4
        }
        if ((balance / 1000).toInt() > 0) {
            return 5
        }
        if ((balance / 100).toInt() > 0) {
            return 6
        }
        if ((balance / 10).toInt() > 0) {
            return 7
        }
        return 8
    }

}
