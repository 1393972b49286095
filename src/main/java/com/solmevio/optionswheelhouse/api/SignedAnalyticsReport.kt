/*
 * Carries a free-form JSON analytics request together with its signature string.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SignedAnalyticsReport(
    val request: JsonObject,
    val signature: String
)
