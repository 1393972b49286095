/*
 * One option contract's latest quote, with optional Greeks, implied volatility, open interest and
 * volume.
 */
package com.solmevio.optionswheelhouse.strategies

data class OptionSnapshot(
    val symbol: String,
    val latestQuote: OptionQuote?,
    val delta: Double? = null,
    val theta: Double? = null,
    val gamma: Double? = null,
    val vega: Double? = null,
    val iv: Double? = null,
    val openInterest: Int? = null,
    val volume: Long? = null
)
