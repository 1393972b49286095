/*
 * Immutable value pairing a symbol with its price and average dollar volume.
 */
package com.solmevio.optionswheelhouse.strategies

data class RankedUniverseSymbol(
    val symbol: String,
    val price: Double,
    val averageDollarVolume: Double
)
