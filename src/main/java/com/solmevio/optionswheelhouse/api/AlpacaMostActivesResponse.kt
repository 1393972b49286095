package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing most_actives key decodes as an empty list.
 */
@Serializable
data class AlpacaMostActivesResponse(
    @SerialName("most_actives") val mostActives: List<AlpacaMostActive> = emptyList(),
)
