/*
 * Bundles an option's latest quote, greeks, implied volatility and daily bar, decoded from
 * snake_case JSON keys.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a snapshot that lacks any of these sections still decodes.
 */
@Serializable
data class AlpacaOptionSnapshot(
    @SerialName("latest_quote") val latestQuote: AlpacaOptionQuote? = null,
    val greeks: AlpacaGreeks? = null,
    @SerialName("implied_volatility") val impliedVolatility: Double? = null,
    @SerialName("daily_bar") val dailyBar: AlpacaDailyBar? = null
)
