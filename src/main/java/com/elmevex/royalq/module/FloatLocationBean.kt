package com.elmevex.royalq.module

import java.io.Serializable

/**
 * Serializable works here because every field is a primitive Int.
 */
data class FloatLocationBean(
        val gravity: Int, // 停靠显示
        val offsetX: Int, // x 坐标位置
        val offsetY: Int  // y 坐标位置
) : Serializable
