/*
 * Serializable record of one scanned symbol's outcome and reason, with gate result, option counts,
 * liquidity failure tallies, score and selected legs defaulting to null or empty.
 */
package com.solmevio.optionswheelhouse.strategies

import kotlinx.serialization.Serializable

@Serializable
data class ScanCandidateAudit(
    val symbol: String,
    val outcome: String,
    val reason: String,
    val errorCategory: String? = null,
    val signalGatePassed: Boolean? = null,
    val optionContracts: Int? = null,
    val liquidOptionRows: Int? = null,
    val liquidityFailures: Map<String, Int> = emptyMap(),
    val score: Double? = null,
    val selectedLegs: List<String> = emptyList()
)
