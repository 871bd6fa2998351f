/*
 * Carries certification records alongside a total count.
 */
package com.elmevex.royalq.login.api.module

data class CertificationBean(
    val list : List<ListBean>,
    val total : Int
){
    /**
     * Only pictures is required; the other fields default to null when omitted.
     */
    data class ListBean(
        val pictures: String,
        val name: String?=null,
        val id_number: String?=null,
        val id_type: String?=null,
        val status: String? = null,
        val remark: String?=null
    )
}
