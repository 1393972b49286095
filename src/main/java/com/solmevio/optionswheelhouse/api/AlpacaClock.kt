/*
 * Decodes the market clock JSON; isOpen and nextOpen are required, while timestamp and nextClose
 * may be absent.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlpacaClock(
    @SerialName("is_open") val isOpen: Boolean,
    @SerialName("next_open") val nextOpen: String,
    val timestamp: String = "",
    @SerialName("next_close") val nextClose: String = ""
)
