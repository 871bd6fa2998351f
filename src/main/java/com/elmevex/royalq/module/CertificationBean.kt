/*
 * Holds one read-only certification record with identity, pictures, status, remark, approval id
 * and timestamps.
 */
package com.elmevex.royalq.module

data class CertificationBean(
    val approval_uid: Long,
    val create_at: Long,
    val id: Long,
    val id_number: String,
    val name: String,
    val pictures: String,
    val remark: String,
    val status: String,
    val update_at: Long,
    val user_id: String
)
