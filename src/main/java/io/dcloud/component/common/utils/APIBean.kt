/*
 * Holds one account record as a Kotlin data class. Only id and apiKey must be passed; every other
 * property defaults to null or zero, and a nested ExtBean holds extra values. Because it is a data
 * class, equals, hashCode, toString and copy() cover every constructor property, so two records
 * compare equal only when all fields match.
 */
package io.dcloud.component.common.utils

/**
 * Five properties are var (accountId, openAt, role, star, agentGroup) and can change after
 * construction, which also changes equals and hashCode results. openAt starts at 0L rather than
 * null, and expireDate is a non-null Int defaulting to 0.
 */
data class APIBean(
    val id : String,
    val apiKey: String?,
    val secretKey: String? = null,
    val passphrase: String? = null,
    var accountId : String? = null,
    val userId : String? = null,
    val exchange : String? = null,
    val certification : String? = null,
    val CreatedAt : String? = null,
    var openAt : Long? = 0L,
    var role : String? = null,
    val content : String? = null,
    val fanCount : String? = null,
    val fanTradeCount : String? = null,
    val followType : String? = null,
    val followValue : String? = null,
    val profitCount : String? = null,
    var star : String? = null,
    val starNickname : String? = null,
    val status : String? = null,
    val totalFan : String? = null,
    val totalFee : String? = null,
    val totalPayFee : String? = null,
    val totalPayProfit : String? = null,
    val totalProfit : String? = null,
    val totalPayProfitUSDT : String? = null,
    val totalPayFeeUSDT : String? = null,
    val tradeCount : String? = null,
    val updatedAt : Long? = null,
    val expireDate : Int = 0,
    val fanLimit : String? = null,
    val username : String? = null,
    val permission : String? = null,
    val label : String? = null,
    val showDetail : String? = null,
    val accountStatus : String? = null,
    val acceptHyw : String? = null,
    val ext : ExtBean? = null,
    val profitRate : String? = null,
    var agentGroup: String? = null
) {
     /**
      * Holds a single optional string and is reached through ext; a null ext means no extra values
      * were supplied.
      */
     data class ExtBean (
            val suggestionAmount : String? = null,
    )
}
