/*
 * Decodes a daily bar, keeping only the volume from key v, zero if absent.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlpacaDailyBar(
    @SerialName("v") val volume: Long = 0
)
