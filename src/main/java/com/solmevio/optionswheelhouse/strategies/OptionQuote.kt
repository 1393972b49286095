/*
 * Bid and ask prices for one option quote, with an optional timestamp.
 */
package com.solmevio.optionswheelhouse.strategies

data class OptionQuote(
    val bidPrice: Double,
    val askPrice: Double,
    val timestamp: String? = null
)
