/*
 * Immutable record pairing a symbol with an action string, plus optional option kind, contract
 * symbol, premium, collateral per contract and affordable count.
 */
package com.solmevio.optionswheelhouse.strategies

data class EvaluationResult(
    val symbol: String,
    val action: String,
    val kind: String? = null,
    val optionSymbol: String? = null,
    val premium: Double? = null,
    val collateralPerContract: Double? = null,
    val affordable: Int? = null,
)
