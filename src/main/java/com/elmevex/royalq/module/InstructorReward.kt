/*
 * Immutable record of a reward list, with its total count and a summed amount.
 */
package com.elmevex.royalq.module

data class InstructorReward(
	val data: Data,
	val list: List<ListBean>,
	val total: Int
) {
	/**
	 * Wraps totalAmount, which is held as a String, not a number.
	 */
	data class Data(
		val totalAmount: String
	)

	data class ListBean(
		val amount: String,
		val id: Long,
		val nickname: String,
		val time: String,
		val type: String,
		val updatedAt: Long,
		val userId: String
	)
}
