/*
 * Pairs a signature with a raw JSON object stored under the key payload, which is decoded into
 * CertificatePayload again on every read.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Serializable
data class CertificateDocument(
    @SerialName("payload")
    val signedPayload: JsonObject,
    val signature: String,
) {
    val payload: CertificatePayload
        get() {
            // Extra keys in the object are skipped instead of failing decoding.
            val json = Json { ignoreUnknownKeys = true }
            return json.decodeFromJsonElement(CertificatePayload.serializer(), signedPayload)
        }
}
