/*
 * Three ticker font sizes, declared in order from largest to smallest.
 */
package com.elmevex.royalq.module

enum class TickerFontSize {
    SIZE_LARGE,
    SIZE_STANDARD,
    SIZE_SMALL
}
