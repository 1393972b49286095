/*
 * Turns one recorded strategy run and its events into plain-English sentences for display. The
 * public explain writes a header line, then one sentence for each event the private explain
 * recognizes, then a closing line on the run's error or status. Event names it does not recognize
 * give null and are skipped. The money, percent and label helpers format detail values and fall
 * back to fixed text when a value is missing or not numeric.
 */
package com.solmevio.optionswheelhouse.ui.runs

import com.solmevio.optionswheelhouse.db.StrategyRunEntity
import com.solmevio.optionswheelhouse.strategies.StrategyEvent
import java.util.Locale

object TradeStory {
    fun explain(run: StrategyRunEntity, events: List<StrategyEvent>): List<String> {
        val lines = mutableListOf<String>()
        // The header always comes first, with the symbols joined by commas.
        lines += "${run.strategyName} evaluated ${run.symbols.joinToString(", ")} for ${run.accountName}."
        // Event sentences keep the order of the events list, and events that produce null add
        // nothing.
        for (event in events) explain(event)?.let(lines::add)
        // A recorded error replaces the status line, so only one of the two closing lines is ever
        // written.
        if (run.error != null) lines += "The run ended with an error: ${run.error}" else lines += "The recorded run status was ${run.status}."
        // Identical sentences, such as two buying-power events that produce the same text,
        // collapse to their first occurrence without changing the order.
        return lines.distinct()
    }

    private fun explain(event: StrategyEvent): String? {
        val d = event.details
        return when (event.event) {
            "market_closed" -> "No trade was attempted because the market was closed."
            "candidate_search" -> {
                // Each bound accepts either a camelCase or a snake_case key, and the camelCase key
                // wins when both are present.
                val low = d["minBidAskPercent"] ?: d["min_bid_ask_percent"]
                val high = d["maxBidAskPercent"] ?: d["max_bid_ask_percent"]
                // The band sentence appears only when both bounds exist, and each count falls back
                // through an alternate key to "unrecorded".
                val bandText = if (low != null && high != null) {
                    " The entry spread band was ${percent(low)}–${percent(high)}; " +
                        "${d["belowMinimumSpread"] ?: d["narrowSpreadCount"] ?: "unrecorded"} " +
                        "fell below the minimum and ${d["aboveMaximumSpread"] ?: d["wideSpreadCount"] ?: "unrecorded"} exceeded the maximum."
                } else ""
                "The system searched ${d["contractCount"] ?: "the available"} contracts using the saved DTE, delta, debit, open-interest, spread, and capital limits.$bandText"
            }
            "opening_range_signal" -> {
                val low = money(d["openingLow"])
                val high = money(d["openingHigh"])
                val threshold = money(d["breakoutThreshold"])
                // referenceSpot is preferred, and spot is used only when it is absent.
                val spot = money(d["referenceSpot"] ?: d["spot"])
                val buffer = percent(d["breakoutBufferPercent"])
                val direction = d["direction"] ?: "directional"
                "The opening five-minute range was $low–$high. The configured $buffer breakout buffer produced a $direction threshold of $threshold; the observed proxy price was $spot."
            }
            "no_candidate" -> "No option satisfied all configured selection rules. ${event.result.orEmpty()}".trim()
            "no_trade_guardrail" -> "No entry was opened because ${event.result ?: "a configured safety rule was not satisfied"}."
            "proposal_created", "order_submitted" -> {
                val action = if (event.event == "proposal_created") "was prepared for approval" else "a paper order was submitted"
                // This stays empty without a proposal; quantity 2 at limit price 1.5 gives " for 2
                // contract(s) at $1.50".
                val detail = event.proposal?.let { " for ${it.qty} contract(s) at ${money(it.limitPrice.toString())}" }.orEmpty()
                "The entry qualified and $action$detail."
            }
            "position_monitored" -> "The position remained open because no recorded exit threshold was met. ${event.result.orEmpty()}".trim()
            "risk_exit_pending" -> "A ${label(d["reason"])} threshold was reached, but the safety policy requires another consecutive observation before acting."
            "exit_proposal_created", "exit_order_submitted" -> "The system recorded ${label(d["reason"])} and ${if (event.event == "exit_proposal_created") "prepared an exit for approval" else "submitted the paper exit order"}."
            "insufficient_buying_power" -> "No new position was opened because the account did not have enough available paper buying power for the configured risk."
            "insufficient_options_buying_power" -> "No new position was opened because the account did not have enough available paper buying power for the configured risk."
            "error" -> "The run failed before completing: ${event.error ?: event.result ?: "unknown error"}."
            else -> null
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator, so "1.5" becomes "$1.50", and missing or
     * non-numeric input reads "not recorded".
     */
    private fun money(value: String?): String = value?.toDoubleOrNull()?.let { "$%.2f".format(Locale.US, it) } ?: "not recorded"
    /**
     * The value is already a percent and is not scaled, so "0.5" gives "0.50%". Missing or
     * non-numeric values read "not recorded".
     */
    private fun percent(value: String?): String = value?.toDoubleOrNull()?.let { "%.2f%%".format(Locale.US, it) } ?: "not recorded"
    /**
     * Underscores become spaces, so "a_b" reads "a b", and null gives "exit".
     */
    private fun label(value: String?): String = value?.replace('_', ' ') ?: "exit"
}
