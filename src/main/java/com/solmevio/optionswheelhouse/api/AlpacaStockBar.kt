/*
 * Holds one Alpaca stock price bar decoded from JSON with single-letter keys.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the open key is absent, open takes the close value.
 */
@Serializable
data class AlpacaStockBar(
    @SerialName("c") val close: Double,
    @SerialName("h") val high: Double,
    @SerialName("l") val low: Double,
    @SerialName("v") val volume: Long,
    @SerialName("t") val timestamp: String,
    @SerialName("o") val open: Double = close,
)
