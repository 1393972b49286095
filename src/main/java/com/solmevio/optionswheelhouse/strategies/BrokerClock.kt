package com.solmevio.optionswheelhouse.strategies

/**
 * Market-clock state. `timestamp` and `nextClose` default to "".
 */
data class BrokerClock(
    val isOpen: Boolean,
    val nextOpen: String,
    val timestamp: String = "",
    val nextClose: String = "",
)
