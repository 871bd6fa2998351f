/*
 * Immutable record of an instructor's profile, with its comment list, rate, member count and a
 * group that may be null.
 */
package com.elmevex.royalq.module

data class InstructorDetail(
	val comments: List<InstructorComment>,
	val created: Long,
	val describe: String,
	val group: GroupBean?,
	val id: Long,
	val imUsername: String,
	val lang: String,
	val memNum: Long,
	val nickname: String,
	val rate: Double,
	val updated: Long,
	val userId: String
)
