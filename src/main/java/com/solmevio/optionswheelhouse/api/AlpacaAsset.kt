/*
 * Serializable asset record; any field except symbol falls back to its default when missing.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

@Serializable
data class AlpacaAsset(
    val symbol: String,
    val status: String = "",
    val tradable: Boolean = false,
    val exchange: String = "",
)
