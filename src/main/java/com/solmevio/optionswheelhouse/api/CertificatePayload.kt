/*
 * Serializable record linking a license and device to product names, with refreshBy and
 * offlineUntil kept as unparsed strings.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

@Serializable
data class CertificatePayload(
    val licenseId: String,
    val deviceId: String,
    val products: List<String>,
    val refreshBy: String,
    val offlineUntil: String
)
