/*
 * Decodes one page of batch stock bars keyed by symbol; missing fields become an empty map or a
 * null token.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlpacaBatchStockBarsResponse(
    val bars: Map<String, List<AlpacaStockBar>> = emptyMap(),
    @SerialName("next_page_token") val nextPageToken: String? = null,
)
