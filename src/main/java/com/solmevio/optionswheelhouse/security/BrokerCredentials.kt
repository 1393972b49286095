/*
 * Serializable broker credentials: every field is optional, approval is required by default, and
 * one contract is allowed.
 */
package com.solmevio.optionswheelhouse.security

import kotlinx.serialization.Serializable

@Serializable
data class BrokerCredentials(
    val key: String? = null,
    val secret: String? = null,
    val token: String? = null,
    val accountNumber: String? = null,
    val requireApproval: Boolean = true,
    val maxContracts: Int = 1,
)
