/*
 * A ranked symbol list with its source, generation time and an optional warning.
 */
package com.solmevio.optionswheelhouse.strategies

data class OptionableUniverseResult(
    val symbols: List<String>,
    val source: String,
    val generatedAt: String,
    val warning: String? = null
)
