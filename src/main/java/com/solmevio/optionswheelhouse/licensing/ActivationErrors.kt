/*
 * Builds a user-facing activation error message, preferring the backend's JSON "error" field with
 * the HTTP status over generic text.
 */
package com.solmevio.optionswheelhouse.licensing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import retrofit2.HttpException

fun activationErrorMessage(error: Exception): String {
    if (error !is HttpException) return error.message ?: "Activation failed."
    // An unreadable or non-JSON body, a missing, null or non-primitive field, or blank text all
    // yield null, which selects the generic message.
    val backendMessage = runCatching {
        error.response()
            ?.errorBody()
            ?.string()
            ?.let { (Json.parseToJsonElement(it).jsonObject["error"] as? JsonPrimitive)?.contentOrNull }
    }.getOrNull()?.takeIf(String::isNotBlank)
    return if (backendMessage != null) "$backendMessage (HTTP ${error.code()})" else {
        "Activation service returned HTTP ${error.code()}. Please try again or contact support."
    }
}
