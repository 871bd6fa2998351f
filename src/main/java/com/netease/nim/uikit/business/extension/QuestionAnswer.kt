/*
 * Serializable data class holding seven menu-entry fields, with equals, hashCode, toString and
 * copy derived from the constructor parameters.
 */
package com.netease.nim.uikit.business.extension

import java.io.Serializable

data class QuestionAnswer(val content: String?, val createtime: String?, val fatherid: Int,
                          val fathername: String?, val level: Int, val menuid: Int,
                          val sort: Int
) : Serializable
