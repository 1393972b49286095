/*
 * Records one timestamped strategy event with optional context fields.
 */
package com.solmevio.optionswheelhouse.strategies

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, fields that have defaults may be left out of the input.
 */
@Serializable
data class StrategyEvent(
    val at: String,
    val event: String,
    val symbol: String? = null,
    val status: String? = null,
    val result: String? = null,
    val error: String? = null,
    val proposal: StrategyProposal? = null,
    val details: Map<String, String> = emptyMap(),
)
