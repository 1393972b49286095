/*
 * Activation reply holding a certificate; license defaults to null when the payload omits it.
 */
package com.solmevio.optionswheelhouse.api

import com.solmevio.optionswheelhouse.licensing.LicenseManager
import kotlinx.serialization.Serializable

@Serializable
data class ActivationResponse(
  val certificate: CertificateDocument,
  val license: LicenseManager.LicenseDocument? = null
)
