/*
 * Wraps an optional Data summary and an optional list of DayIncomeBean entries, alongside a
 * non-null Long total.
 */
package com.elmevex.royalq.module

data class DayIncomeCountBean(
    val data: Data?,
    val list: List<DayIncomeBean>?,
    val total: Long
) {
    /**
     * Both fields are non-nullable strings, unlike those in DayIncomeBean.
     */
    data class Data(
        val today: String,
        val total: String
    )
}
