/*
 * Serializable position model mapping snake_case JSON keys to properties; quantities and prices
 * stay strings for callers to parse.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlpacaPosition(
    val symbol: String,
    val qty: String,
    @SerialName("avg_entry_price")
    val avgEntryPrice: String,
    @SerialName("unrealized_plpc")
    val unrealizedPlpc: String? = null,
    @SerialName("unrealized_pl")
    val unrealizedPl: String? = null,
    @SerialName("cost_basis")
    val costBasis: String? = null,
    @SerialName("qty_available")
    val qtyAvailable: String? = null,
)
