/*
 * Holds one option quote decoded from short JSON keys; missing prices become 0.0 and a missing
 * timestamp null.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlpacaOptionQuote(
    @SerialName("bp") val bidPrice: Double = 0.0,
    @SerialName("ap") val askPrice: Double = 0.0,
    @SerialName("t") val timestamp: String? = null
)
