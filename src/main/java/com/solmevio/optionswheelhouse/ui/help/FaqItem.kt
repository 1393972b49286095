/*
 * One FAQ entry, serialized under the short keys c, q and a.
 */
package com.solmevio.optionswheelhouse.ui.help

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails unless every key is present.
 */
@Serializable
data class FaqItem(
    @SerialName("c") val category: String,
    @SerialName("q") val question: String,
    // Answer as an HTML fragment.
    @SerialName("a") val answerHtml: String,
)
