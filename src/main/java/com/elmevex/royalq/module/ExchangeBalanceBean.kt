/*
 * Models a balance with a free string and a nullable list of per-asset entries.
 */
package com.elmevex.royalq.module

import com.google.gson.annotations.SerializedName

data class ExchangeBalanceBean(
    val all: List<All>?,
    val free: String
) {
    data class All(
        @SerializedName("Asset") val asset: String,
        @SerializedName("Free") val free: String,
        @SerializedName("Locked") val locked: String
    )
}
