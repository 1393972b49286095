package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

/** Single-symbol stock quote wrapper. */
@Serializable
data class AlpacaStockQuoteResponse(
    val symbol: String,
    val quote: AlpacaStockQuote,
)
