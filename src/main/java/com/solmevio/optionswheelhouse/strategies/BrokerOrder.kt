package com.solmevio.optionswheelhouse.strategies

/** Single broker order with its optional fill details. */
data class BrokerOrder(
    val id: String,
    val status: String,
    val symbol: String,
    val filledAvgPrice: Double? = null,
    val filledQty: Double? = null,
    val filledAt: String? = null,
)
