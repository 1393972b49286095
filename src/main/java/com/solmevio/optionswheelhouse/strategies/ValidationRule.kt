/*
 * Carries a rule as a kind string and a value string, serializable with kotlinx.serialization.
 */
package com.solmevio.optionswheelhouse.strategies

import kotlinx.serialization.Serializable

@Serializable
data class ValidationRule(
    val kind: String,
    val value: String
)
