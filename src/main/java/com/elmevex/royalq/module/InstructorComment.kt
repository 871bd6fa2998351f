/*
 * Immutable record of one comment: text, star count, author identifiers and created/updated times.
 */
package com.elmevex.royalq.module

data class InstructorComment(
	val content: String,
	val created: Long,
	val id: Long,
	val instructor: String,
	val nickname: String,
	val star: Int,
	val updated: Long,
	val userId: String
)
