package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

/** Map of symbol -> quote; empty when the field is absent. */
@Serializable
data class AlpacaStockQuotesResponse(
    val quotes: Map<String, AlpacaStockQuote> = emptyMap(),
)
