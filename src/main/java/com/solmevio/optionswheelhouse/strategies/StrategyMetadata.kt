package com.solmevio.optionswheelhouse.strategies

/**
 * Describes a strategy.
 *
 * @property id Strategy identifier.
 * @property name Human-readable strategy name.
 * @property description User-facing strategy explanation.
 * @property requiredProductId Optional product ID the strategy requires.
 * @property parameterDefinitions Parameter definitions of the strategy.
 */
data class StrategyMetadata(
    val id: String,
    val name: String,
    val description: String,
    val requiredProductId: String?,
    val parameterDefinitions: List<ParameterDefinition>,
)
