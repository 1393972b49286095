/*
 * Holds one symbol with its status, a tradable flag and its exchange.
 */
package com.solmevio.optionswheelhouse.strategies

data class UniverseAsset(
    val symbol: String,
    val status: String,
    val tradable: Boolean,
    val exchange: String
)
