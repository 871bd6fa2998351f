package com.elmevex.royalq.util

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets an EditText take a decimal number with at most [digits] places after the point
 * (0 allows no point at all). A leading "." becomes "0.".
 */
class DecimalValueFilter : InputFilter {
    private var digits = 8

    fun setDigits(digits: Int): DecimalValueFilter {
        this.digits = digits
        return this
    }

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        if (result.isEmpty()) return null
        if (result == ".") return if (digits > 0) "0." else ""
        val pattern = if (digits > 0) "\\d*(\\.\\d{0,$digits})?" else "\\d*"
        return if (result.matches(Regex(pattern))) null else ""
    }
}
