/*
 * Defines a serializable record of one proposed order for a symbol, whose optional fields such as
 * strike, expiration and legs default to null.
 */
package com.solmevio.optionswheelhouse.strategies

import kotlinx.serialization.Serializable

/**
 * When decoding, any property with a default may be missing from the input, so only id, kind,
 * symbol, qty, side, limitPrice and createdAt are required, and status falls back to "pending".
 */
@Serializable
data class StrategyProposal(
    val id: String,
    val kind: String,
    val symbol: String,
    val qty: String,
    val side: String,
    val limitPrice: Double,
    val strike: Double? = null,
    val expiration: String? = null,
    val reason: String? = null,
    val status: String = "pending",
    val createdAt: String,
    val legs: List<StrategyLeg>? = null,
    val direction: String? = null,
    val targetPrice: Double? = null,
    val openingHigh: Double? = null,
    val openingLow: Double? = null,
    val entryIv: Double? = null,
)
