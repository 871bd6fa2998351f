/*
 * Implements java.io.Serializable so instances can be written with Java serialization, and
 * describe is its only mutable field.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class InstructorBean(
        val created: Long,
        var describe: String,
        val id: Long,
        val lang: String,
        val memNum: Long,
        val nickname: String,
        val rate: Double,
        val updated: Long,
        val userId: String,
        val imUsername: String
):Serializable
