package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Stock quote (bid/ask) */
@Serializable
data class AlpacaStockQuote(
    @SerialName("bp") val bidPrice: Double = 0.0,
    @SerialName("ap") val askPrice: Double = 0.0,
    @SerialName("t") val timestamp: String? = null
)
