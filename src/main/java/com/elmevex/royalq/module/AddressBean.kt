/*
 * Holds one address record with its asset, chain, tag and timestamps, and can be stored through
 * Java serialization.
 */
package com.elmevex.royalq.module

import java.io.Serializable

/**
 * Only white can change after construction, and updateAddr is the only field that may be null.
 */
data class AddressBean(
    val address: String,
    val asset: String,
    val chain: String,
    val createdAt: Long,
    val id: Long,
    val mark: Boolean,
    val tag: String,
    val updatedAt: Long,
    val userId: String,
    var white: Boolean,
    val updateAddr: Long?
): Serializable
