package com.solmevio.optionswheelhouse.strategies

import kotlinx.serialization.Serializable

/**
 * Defines one leg inside a strategy order candidate.
 *
 * @property symbol Option symbol of the leg.
 * @property ratioQty Ratio quantity as a string.
 * @property side Order side of the leg.
 * @property positionIntent Position intent of the leg.
 */
@Serializable
data class StrategyLeg(
    val symbol: String,
    val ratioQty: String,
    val side: String,
    val positionIntent: String,
)
