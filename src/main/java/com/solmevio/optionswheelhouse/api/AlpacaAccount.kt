/*
 * Decodes an account snapshot with kotlinx.serialization, mapping snake_case JSON keys to
 * properties and keeping money amounts as strings.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only equity and lastEquity default to "0", so decoding still succeeds when those two keys are
 * absent.
 */
@Serializable
data class AlpacaAccount(
    val status: String,
    @SerialName("trading_blocked") val tradingBlocked: Boolean,
    @SerialName("account_blocked") val accountBlocked: Boolean,
    @SerialName("options_buying_power") val optionsBuyingPower: String,
    val equity: String = "0",
    @SerialName("last_equity") val lastEquity: String = "0",
)
