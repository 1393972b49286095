package com.solmevio.optionswheelhouse.strategies

/**
 * Broker account snapshot: status, blocking flags, options buying power and
 * equity. `equity` and `lastEquity` default to zero.
 */
data class BrokerAccount(
    val status: String,
    val tradingBlocked: Boolean,
    val accountBlocked: Boolean,
    val optionsBuyingPower: Double,
    val equity: Double = 0.0,
    val lastEquity: Double = 0.0,
)
