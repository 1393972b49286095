/*
 * Decodes one option contract from snake_case JSON keys; numeric fields stay strings, and a
 * missing open_interest key becomes null.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlpacaOptionContract(
    val symbol: String,
    @SerialName("strike_price") val strikePrice: String,
    @SerialName("expiration_date") val expirationDate: String,
    val type: String,
    @SerialName("open_interest") val openInterest: String? = null
)
