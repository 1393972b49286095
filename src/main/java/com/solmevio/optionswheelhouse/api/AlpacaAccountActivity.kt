/*
 * Holds one account activity record decoded with kotlinx.serialization, mapping snake_case JSON
 * keys to properties; amounts, quantities and times stay as raw strings for callers to parse.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required and decoding fails without it; any other absent key decodes as null.
 */
@Serializable
data class AlpacaAccountActivity(
    val id: String,
    @SerialName("activity_type")    val activityType: String? = null,
    @SerialName("transaction_time") val transactionTime: String? = null,
    val date: String? = null,
    val symbol: String? = null,
    val qty: String? = null,
    val price: String? = null,
    val side: String? = null,
    @SerialName("order_id")         val orderId: String? = null,
    @SerialName("parent_id")        val parentId: String? = null,
    @SerialName("net_amount")       val netAmount: String? = null,
)
