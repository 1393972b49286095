/*
 * Serializable record of one API call's timing and outcome, where status, response preview and
 * error default to null when not supplied.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiTraceEntry(
    val at: String,
    val method: String,
    val endpoint: String,
    val statusCode: Int? = null,
    val statusMessage: String? = null,
    val durationMs: Long,
    val responsePreview: String? = null,
    val error: String? = null,
)
