/*
 * Serializable request to add an address for an asset and chain; both verification codes start
 * null and are set afterwards.
 */
package com.elmevex.royalq.module

import java.io.Serializable

/**
 * The codes are constructor vars, so setting them changes equals and hashCode.
 */
data class AddAddressRequest(val asset: String,
                             val chain: String,
                             val address: String,
                             val tag: String,
                             val white: Boolean,
                             val mark: Boolean,
                             var emailCode: String? = null,
                             var googleCode: String? = null) : Serializable {
    @JvmName("emailCodeTo") fun setEmailCode(code: String?) { emailCode = code }
    /**
     * Same renaming, for googleCode.
     */
    @JvmName("googleCodeTo") fun setGoogleCode(code: String?) { googleCode = code }
}
