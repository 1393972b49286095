package com.solmevio.optionswheelhouse.strategies

import java.util.UUID

object StrategyExitManager {
    data class ExitPlan(
        val legs: List<MultiLegOrderLeg>,
        val quantity: Int,
        val effect: String,
        val limitPrice: Double,
        val unmatched: List<UnmatchedLeg>
    )

    data class UnmatchedLeg(val symbol: String, val quantity: Double)

    fun belongsToUnderlying(optionSymbol: String, underlying: String): Boolean =
        OptionUtils.parseOptionSymbol(optionSymbol)?.underlying == underlying.uppercase()

    fun positionBelongsToStrategy(position: BrokerPosition, strategyId: String, underlying: String): Boolean =
        OptionUtils.parseOptionSymbol(position.symbol)?.underlying == underlying.uppercase()

    fun buildExitPlan(
        expectedLegs: List<StrategyLeg>,
        positions: List<BrokerPosition>,
        snapshots: Map<String, OptionSnapshot>,
        // Percent offset applied to the closing limit price:
        //   sell-to-close (credit leg) -  Limit is lowered below mid.
        //   buy-to-close  (debit leg)  -  Limit is raised above mid.
        // 0 = limit at mid.
        limitOffsetPercent: Double = 0.0
    ): ExitPlan? {
        /**
         * Positions sharing a symbol collapse to the last one listed.
         */
        val bySymbol = positions.associateBy { it.symbol }
        val mapped = expectedLegs.mapNotNull { leg ->
            val pos = bySymbol[leg.symbol] ?: return@mapNotNull null
            val ownedQty = pos.qty.toDoubleOrNull() ?: 0.0
            if (ownedQty == 0.0) null else Triple(leg, pos, leg.ratioQty.toIntOrNull() ?: 1)
        }
        /**
         * Any expected leg without a nonzero, parseable position cancels the whole exit, so no
         * partial plan is built.
         */
        if (mapped.size < expectedLegs.size) return null

        /**
         * Order size is the fewest whole ratio units any leg holds: qty -5 with ratio 2 gives 2,
         * and qty 3 with ratio 1 gives 3, so 2.
         */
        val orderQty = mapped.minOf { (_, pos, ratio) ->
            kotlin.math.abs(pos.qty.toDouble()).toInt() / ratio
        }
        if (orderQty < 1) return null

        val legs = mapped.map { (_, pos, ratio) ->
            val qty = pos.qty.toDoubleOrNull() ?: 0.0
            MultiLegOrderLeg(
                symbol = pos.symbol,
                ratioQty = ratio.toString(),
                side = if (qty > 0) "sell" else "buy",
                positionIntent = if (qty > 0) "sell_to_close" else "buy_to_close"
            )
        }

        // To close, positive long legs SELL and signed short legs BUY-to-close.
        // Sum the per-leg prices times their ratio, signed by the closing side.
        var signedPriceUnits = 0.0
        for (leg in legs) {
            // A missing quote or a non-positive bid or ask aborts the plan rather than pricing
            // from one side.
            val quote = snapshots[leg.symbol]?.latestQuote ?: return null
            val midPrice = if (quote.bidPrice > 0.0 && quote.askPrice > 0.0) {
                (quote.bidPrice + quote.askPrice) / 2.0
            } else {
                return null
            }
            // Positive offset lowers sell-leg limits and raises buy-leg limits.
            val offsetSign = if (leg.side == "sell") -limitOffsetPercent else limitOffsetPercent
            val offsetPrice = midPrice * (1.0 + offsetSign / 100.0)
            // At a 10% offset, a sell mid of 2.00 becomes 1.80 and a buy mid of 0.50 becomes 0.55,
            // so the net is +1.25, a 1.25 credit.
            signedPriceUnits += (if (leg.side == "sell") offsetPrice else -offsetPrice) *
                leg.ratioQty.toInt()
        }
        // Round to 2 dp.
        val limitPrice = kotlin.math.round(kotlin.math.abs(signedPriceUnits) * 100.0) / 100.0
        /**
         * A net of exactly zero counts as credit.
         */
        val effect = if (signedPriceUnits >= 0.0) "credit" else "debit"
        /**
         * With the numbers above, 5-4=1 and 3-2=1 contracts stay open.
         */
        val unmatched = mapped.mapNotNull { (_, pos, ratio) ->
            val excess = kotlin.math.abs(pos.qty.toDouble()) - (orderQty * ratio)
            if (excess > 0.0) UnmatchedLeg(pos.symbol, excess) else null
        }
        return ExitPlan(legs, orderQty, effect, limitPrice, unmatched)
    }

    /**
     * At most eight characters of the id are kept, plus 16 random hex digits.
     */
    fun exitClientOrderId(strategyId: String): String =
        "exit-${strategyId.take(8)}-${UUID.randomUUID().toString().replace("-", "").take(16)}"

    // Returns an exit reason string or null.
    fun checkGreeksExit(
        profit: Double,
        profitTarget: Double,
        dte: Long,
        delta: Double,
        theta: Double,
        gamma: Double
    ): String? {
        // Theta decay stall: near expiry, partial profit, theta large relative to delta
        if (dte in 1L..5L && profit > 0 && profit < profitTarget * 0.8
            && kotlin.math.abs(theta) > kotlin.math.abs(delta) * 2.0) {
            // This check runs first, so it wins when both conditions hold.
            return "theta_decay_stalled_profit"
        }
        // Gamma acceleration: at most 2 DTE with large gamma and meaningful profit
        if (dte <= 2 && kotlin.math.abs(gamma) > 0.05 && profit > profitTarget * 0.5) {
            return "gamma_risk_exit"
        }
        return null
    }
}
