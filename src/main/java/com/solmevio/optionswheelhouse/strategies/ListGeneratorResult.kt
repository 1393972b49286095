/*
 * Serializable result of one scanner run: the matched symbols, with an optional error and string
 * metadata.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * When generatedAt is absent, the default is the ISO-8601 instant at construction or decoding.
 */
@Serializable
data class ListGeneratorResult(
    val id: String,
    val name: String,
    val symbols: List<String>,
    val scanType: String,
    val generatedAt: String = Instant.now().toString(),
    val error: String? = null,
    val metadata: Map<String, String> = emptyMap()
)
