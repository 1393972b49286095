package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

/**
 * Only the symbol is kept; volume and trade count are ignored on decode.
 */
@Serializable
data class AlpacaMostActive(
    val symbol: String,
)
