/*
 * Holds one page of decoded contracts; the list itself may be null, and a missing next_page_token
 * decodes as null.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlpacaOptionContractsResponse(
    @SerialName("option_contracts") val optionContracts: List<AlpacaOptionContract>?,
    @SerialName("next_page_token") val nextPageToken: String? = null
)
