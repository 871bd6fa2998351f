/*
 * Holds a ranking entry for one userId, with amount and time kept as strings and a groups list of
 * nested Group records; every field is read-only and non-null.
 */
package com.elmevex.royalq.module

data class CircleRankWeek(
    val amount: String,
    val groups: List<Group>,
    val nickname: String,
    val time: String,
    val type: String,
    val updatedAt: Long,
    val userId: String
) {
    /**
     * Data-class equality compares every field, including the pictures list element by element.
     */
    data class Group(
        val articleNum: Int,
        val articlePower: Int,
        val chatId: String,
        val createdAt: Long,
        val deletedAt: Long,
        val id: Long,
        val info: String,
        val isNotPublic: Boolean,
        val lang: String,
        val memExamine: Boolean,
        val memberNum: Int,
        val name: String,
        val pictures: List<String>,
        val remark: String,
        val status: String,
        val type: String,
        val updatedAt: Long,
        val userId: String
    )
}
