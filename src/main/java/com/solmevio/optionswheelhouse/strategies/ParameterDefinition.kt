package com.solmevio.optionswheelhouse.strategies

import kotlinx.serialization.Serializable

/**
 * Metadata describing a single configurable parameter on a strategy.
 */
@Serializable
data class ParameterDefinition(
    val id: String,
    val label: String,
    val type: ParameterType,
    val defaultValue: String,
    val description: String? = null,
    val validationRules: List<ValidationRule> = emptyList()
)
