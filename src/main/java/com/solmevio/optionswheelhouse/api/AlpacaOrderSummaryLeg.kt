/*
 * Serializable model of one order-summary leg, carrying just its symbol string.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

@Serializable
data class AlpacaOrderSummaryLeg(
    val symbol: String,
)
