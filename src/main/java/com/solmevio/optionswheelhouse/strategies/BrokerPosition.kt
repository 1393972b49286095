package com.solmevio.optionswheelhouse.strategies

/**
 * One broker position. Quantities and average entry price are kept as
 * strings; the numeric fields default to zero and `qtyAvailable` to "0".
 */
data class BrokerPosition(
    val symbol: String,
    val qty: String,
    val avgEntryPrice: String,
    val unrealizedPlpc: Double = 0.0,
    val unrealizedPl: Double = 0.0,
    val costBasis: Double = 0.0,
    val qtyAvailable: String = "0",
)
