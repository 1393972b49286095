/*
 * Describes an order request that kotlinx.serialization encodes as JSON, with SerialName mapping
 * multi-word properties to snake_case keys.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantity and limit price are strings; symbol, side, legs and position intent default to null,
 * and order class defaults to simple.
 */
@Serializable
data class AlpacaOrderRequest(
    val symbol: String? = null,
    val qty: String,
    val side: String? = null,
    val type: String,
    @SerialName("limit_price") val limitPrice: String,
    @SerialName("time_in_force") val timeInForce: String,
    @SerialName("client_order_id") val clientOrderId: String,
    @SerialName("order_class") val orderClass: String = "simple",
    val legs: List<AlpacaOrderLeg>? = null,
    @SerialName("position_intent") val positionIntent: String? = null
)
