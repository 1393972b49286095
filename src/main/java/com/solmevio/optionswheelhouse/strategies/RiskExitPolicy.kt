/*
 * Screens exit and re-entry decisions for an options strategy. Stop-style exits need a prior
 * matching pending event, quotes are checked for usable spreads, profit exits come from an
 * emergency giveback or configured targets, and a cooldown blocks a symbol after a recent risk
 * exit. Every function is stateless and reads only its arguments, with event history passed in as
 * a list.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Duration
import java.time.Instant

object RiskExitPolicy {
    /**
     * Only submitted exits with one of these reasons start a cooldown in inCooldown.
     */
    private val riskReasons = setOf("stop_loss", "trailing_stop", "delta_reversal", "iv_crush", "opening_range_reversal")

    fun confirmed(reason: String?, symbol: String, history: List<StrategyEvent>, checks: Int = 2): Boolean {
        // Reasons other than the two stops confirm as soon as they are non-null, and a null reason
        // never confirms.
        if (reason !in setOf("stop_loss", "trailing_stop")) return reason != null
        val lastRelevant = history.asReversed().firstOrNull {
            it.symbol == symbol && it.event in setOf("risk_exit_pending", "position_monitored", "exit_order_submitted")
        }
        // A latest relevant event that is a pending exit for the same reason counts as a second
        // check. With checks = 2, the first stop signal is therefore not confirmed and the next
        // one is. A checks value of 0 or 1 confirms at once.
        val confirmations = if (lastRelevant?.event == "risk_exit_pending" &&
            lastRelevant.details["reason"] == reason) 2 else 1
        return confirmations >= maxOf(checks, 1)
    }

    /** Requires a positive bid, a non-crossed market and a spread within the given percentage of the midpoint. */
    fun quoteIsUsable(quote: OptionQuote?, maximumSpreadPercent: Double): Boolean {
        val bid = quote?.bidPrice ?: return false
        val ask = quote.askPrice
        if (bid <= 0.0 || ask < bid) return false
        val midpoint = (bid + ask) / 2.0
        // For example, bid 1.00 and ask 1.10 give a midpoint of 1.05 and a spread near 9.5%, which
        // is usable only if the limit is at least that.
        return midpoint > 0.0 && ((ask - bid) / midpoint) * 100.0 <= maximumSpreadPercent
    }

    fun emergencyProfitReason(parameters: Map<String, String>, profitPercent: Double): String? {
        val peak = parameters["monitor_peak_profit_percent"]?.toDoubleOrNull()
        val confirmed = parameters["monitor_fast_sma_confirmed"] == "true"
        // Missing or unparsable thresholds become infinity, so this exit cannot fire unless both
        // are set.
        val armPercent = parameters["emergency_profit_arm_percent"]?.toDoubleOrNull() ?: Double.POSITIVE_INFINITY
        val givebackPercent = parameters["emergency_profit_giveback_points"]?.toDoubleOrNull() ?:
            Double.POSITIVE_INFINITY
        // For example, with arm 30, giveback 10 and peak 40, a current profit of 28 drops 12
        // points and fires, while a current profit of 0 or below never does.
        return if (confirmed && peak != null && peak >= armPercent &&
            peak - profitPercent >= givebackPercent && profitPercent > 0.0) {
            "emergency_profit_reversal"
        } else {
            null
        }
    }

    /** Picks the exit reason from the emergency, percentage and dollar profit targets according to the target mode. */
    fun profitReason(parameters: Map<String, String>, profitPercent: Double, profitDollars: Double): String? {
        emergencyProfitReason(parameters, profitPercent)?.let { return it }

        // profit_target_percent takes precedence over profit_target, and with neither set the
        // percent target is never hit.
        val percentTarget = parameters["profit_target_percent"]?.toDoubleOrNull() ?:
            parameters["profit_target"]?.toDoubleOrNull() ?: Double.POSITIVE_INFINITY
        // Zero or negative dollar targets count as unset.
        val dollarTarget = parameters["profit_target_dollars"]?.toDoubleOrNull()?.takeIf { it > 0.0 }
        val percentHit = profitPercent >= percentTarget
        val dollarHit = dollarTarget != null && profitDollars >= dollarTarget
        // The mode is case-insensitive, and unknown modes act as percent. In the first-reached
        // modes the dollar reason wins when both targets are hit.
        return when (parameters["profit_target_mode"]?.lowercase() ?: "percent") {
            "first-reached", "first", "first_hit" -> when {
                dollarHit -> "profit_target_dollars"
                percentHit -> "profit_target"
                else -> null
            }
            "dollars" -> if (dollarHit) "profit_target_dollars" else null
            else -> if (percentHit) "profit_target" else null
        }
    }

    fun inCooldown(
        symbol: String,
        history: List<StrategyEvent>,
        now: Instant = Instant.now(),
        minutes: Long = 12 * 60,
    ): Boolean = history.any { event ->
        val sameUnderlying = event.symbol == symbol ||
            event.symbol?.let { OptionUtils.parseOptionSymbol(it)?.underlying } ==
                symbol.uppercase()
        if (!sameUnderlying || event.event != "exit_order_submitted" || event.details["reason"] !in riskReasons) {
            false
        } else {
            // Timestamps that fail to parse count as no match. Future timestamps give negative
            // minutes and fall outside the window, which defaults to 720 minutes.
            runCatching { Duration.between(Instant.parse(event.at), now).toMinutes() in 0 until minutes }
                .getOrDefault(false)
        }
    }
}
