/*
 * Holds one user's device record; Serializable, so Java object serialization can write it.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class TrustDeviceBean(
    val created: Long,
    val device: String,
    val deviceId: String,
    val geoIp: String,
    val id: String,
    val ip: String,
    val updated: Long,
    val userId: String,

) : Serializable
