package com.solmevio.optionswheelhouse.ui.runs

import java.math.BigDecimal

/**
 * One closed position (or one broker fee no position took) with amounts in dollars rounded to
 * cents. Opening and closing flows are signed cash: buys negative, sells positive. Fee rows have
 * no openedAt and carry the fee as a negative realizedNet.
 */
data class TradeResult(
    val id: String,
    val accountId: String,
    val accountName: String,
    val symbol: String,
    val openedAt: String?,
    val closedAt: String,
    val grossOpening: BigDecimal,
    val grossClosing: BigDecimal,
    val fees: BigDecimal,
    val realizedNet: BigDecimal,
    val isFee: Boolean = false,
    val strategyName: String
)
