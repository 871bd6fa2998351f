/*
 * One security log event: is_read is a var so an entry can be marked read in place, and props may
 * be null.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class SecurityLogBean(val createAt: Long, val id: Int, val ip: String?, var is_read: Boolean,
                           val props: Map<String, Any>?, val type: String) : Serializable
