package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

/**
 * Every greek defaults to null, so a partial greeks block still decodes.
 */
@Serializable
data class AlpacaGreeks(
    val delta: Double? = null,
    val gamma: Double? = null,
    val theta: Double? = null,
    val vega: Double? = null,
)
