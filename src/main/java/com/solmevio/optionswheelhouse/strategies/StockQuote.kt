/*
 * Holds one bid and ask pair; the timestamp may be absent.
 */
package com.solmevio.optionswheelhouse.strategies

data class StockQuote(
    val bidPrice: Double,
    val askPrice: Double,
    val timestamp: String? = null,
)
