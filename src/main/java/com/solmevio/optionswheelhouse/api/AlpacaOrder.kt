package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

/**
 * Only id and status are required; absent fill fields decode as null, and an absent symbol as "".
 */
@Serializable
data class AlpacaOrder(
    val id: String,
    val status: String,
    val symbol: String = "",
    @kotlinx.serialization.SerialName("filled_avg_price") val filledAvgPrice: String? = null,
    @kotlinx.serialization.SerialName("filled_qty") val filledQty: String? = null,
    @kotlinx.serialization.SerialName("filled_at") val filledAt: String? = null,
    val legs: List<AlpacaOrderSummaryLeg>? = null
)
