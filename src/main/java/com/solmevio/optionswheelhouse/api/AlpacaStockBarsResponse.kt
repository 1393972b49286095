package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wrapper for Alpaca stock bars response */
@Serializable
data class AlpacaStockBarsResponse(
    val bars: List<AlpacaStockBar>? = null,
    @SerialName("next_page_token") val nextPageToken: String? = null
)
