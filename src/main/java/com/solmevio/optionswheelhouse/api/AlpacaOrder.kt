/*
 * Deserializes an order reply where only id and status are required, and a missing symbol becomes
 * empty.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlpacaOrder(
    val id: String,
    val status: String,
    val symbol: String = "",
    @SerialName("filled_avg_price") val filledAvgPrice: String? = null,
    @SerialName("filled_qty") val filledQty: String? = null,
    @SerialName("filled_at") val filledAt: String? = null,
    val legs: List<AlpacaOrderSummaryLeg>? = null
)
