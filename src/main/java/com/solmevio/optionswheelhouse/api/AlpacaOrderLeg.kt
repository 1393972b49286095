/*
 * Holds one order leg as a serializable record; its two multiword properties map to snake_case
 * JSON keys.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ratio quantity is kept as a String, so it is not parsed as a number during serialization.
 */
@Serializable
data class AlpacaOrderLeg(
    val symbol: String,
    @SerialName("ratio_qty") val ratioQty: String,
    val side: String,
    @SerialName("position_intent") val positionIntent: String,
)
