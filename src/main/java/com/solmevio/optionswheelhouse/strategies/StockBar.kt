/*
 * Holds one price bar; open falls back to close when omitted.
 */
package com.solmevio.optionswheelhouse.strategies

data class StockBar(
    val close: Double,
    val high: Double,
    val low: Double,
    val volume: Long,
    val timestamp: String,
    val open: Double = close,
)
