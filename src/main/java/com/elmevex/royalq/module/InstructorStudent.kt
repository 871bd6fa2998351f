/*
 * Immutable record of one student: identifiers, nickname, join time and instructorRate as a
 * String.
 */
package com.elmevex.royalq.module

data class InstructorStudent(
	val imUsername: String,
	val instructorRate: String,
	val nickname: String,
	val studentJoin: Long,
	val userId: String
)
