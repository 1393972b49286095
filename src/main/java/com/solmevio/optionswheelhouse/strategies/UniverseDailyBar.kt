/*
 * Pairs one day's closing price with its volume, stored as a Long.
 */
package com.solmevio.optionswheelhouse.strategies

data class UniverseDailyBar(
    val close: Double,
    val volume: Long
)
