/*
 * Holds a group ID and a nullable team ID, and is Serializable so Java serialization can carry it.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class QuitGroupBean(
    val gid: String,
    val teamId: String?,
) : Serializable
