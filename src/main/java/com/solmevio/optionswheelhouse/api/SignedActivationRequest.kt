/*
 * Pairs an activation request with a device signature for serialization.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

@Serializable
data class SignedActivationRequest(
    val request: ActivationRequest,
    val deviceSignature: String
)
