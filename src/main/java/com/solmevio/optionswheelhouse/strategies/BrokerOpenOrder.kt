package com.solmevio.optionswheelhouse.strategies

/**
 * Pending open order together with the symbols it covers.
 */
data class BrokerOpenOrder(
    val id: String,
    val status: String,
    val symbols: List<String>,
)
