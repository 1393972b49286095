/*
 * Serializable payload pairing a license document with a device's id, public key and name, plus
 * nonce and request time.
 */
package com.solmevio.optionswheelhouse.api

import com.solmevio.optionswheelhouse.licensing.LicenseManager
import kotlinx.serialization.Serializable

@Serializable
data class ActivationRequest(
  val license: LicenseManager.LicenseDocument,
  val deviceId: String,
  val devicePublicKey: String,
  val deviceName: String,
  val nonce: String,
  val requestedAt: String
)
