/*
 * Holds a user's notice setting, with created and updated kept as Long.
 */
package com.elmevex.royalq.module

data class NoticeConfigBean(
    val created :Long,
    val id :Int,
    val notifyClose :Boolean,
    val updated :Long,
    val userId :String,
)
