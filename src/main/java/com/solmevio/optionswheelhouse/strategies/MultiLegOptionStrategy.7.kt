package com.solmevio.optionswheelhouse.strategies

import kotlin.math.abs
import kotlin.math.max

class MultiLegOptionStrategy : Strategy {

    private fun selectBrokenWingButterfly(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        // Any value other than "put" takes the call branch in the strike filters and direction
        // below.
        val optionType = params["option_type"] ?: "put"
        val bodyDelta = params["body_delta"]?.toDoubleOrNull() ?: 0.4
        val narrowWingPercent = params["narrow_wing_percent"]?.toDoubleOrNull() ?: 5.0
        val wideWingPercent = params["wide_wing_percent"]?.toDoubleOrNull() ?: 10.0

        // Body: out-of-the-money strike whose delta is closest to the target
        val body = same
            .filter { row ->
                row.type == optionType &&
                    (if (optionType == "put") row.strike < spot else row.strike > spot)
            }
            .minByOrNull { deltaScore(it, bodyDelta, spot) }
            ?: return null

        // For puts this is −1, so the narrow filter keeps strikes above the body (toward spot) and
        // the wide filter keeps strikes below it. Calls mirror this.
        val direction = if (optionType == "put") -1 else 1

        // Narrow wing sits between the body and spot
        val narrow = same
            .filter { row -> row.type == optionType && direction * (row.strike - body.strike) < 0.0 }
            .minByOrNull { abs(abs(it.strike - body.strike) - body.strike * narrowWingPercent / 100.0) }
            ?: return null

        // Wide wing lies further out of the money than the body
        val wide = same
            .filter { row -> row.type == optionType && direction * (row.strike - body.strike) > 0.0 }
            .minByOrNull { abs(abs(it.strike - body.strike) - body.strike * wideWingPercent / 100.0) }
            ?: return null

        // Both wings are bought at the ask and the body is sold twice at the bid. A negative
        // result is a net credit.
        val debit = narrow.ask + wide.ask - 2.0 * body.bid
        val narrowWidth = abs(body.strike - narrow.strike)
        val wideWidth = abs(wide.strike - body.strike)
        val credit = -debit

        if (debit > (params["max_net_debit"]?.toDoubleOrNull() ?: 1.0)) return null
        // Credit is the negated debit. With min_credit at its default of 0, any positive debit is
        // rejected here. max_net_debit only limits the result once min_credit is set below zero.
        if (credit < (params["min_credit"]?.toDoubleOrNull() ?: 0.0)) return null

        // Quantities are strings in a 1:2:1 ratio, buying the wings and selling the body.
        val legs = listOf(
            Leg(narrow.symbol, "1", "buy"),
            Leg(body.symbol, "2", "sell"),
            Leg(wide.symbol, "1", "buy")
        )
        return Candidate(
            legs,
            abs(debit),
            if (debit >= 0.0) "debit" else "credit",
            max(max(debit, 0.0) + narrowWidth, wideWidth - narrowWidth + max(debit, 0.0)) * 100.0
        )
    }

    private fun selectCoveredCall(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>,
        positions: List<BrokerPosition>
    ): Candidate? {
        val shortCallDelta = params["short_call_delta"]?.toDoubleOrNull() ?: 0.3

        val shares = positions.firstOrNull {
            it.symbol == params["underlying"] || it.symbol == params["symbol"]
        } ?: return null

        // One contract per 100 shares held
        val shareLimit = abs(shares.qty.toDoubleOrNull() ?: 0.0).toInt() / 100
        if (shareLimit < 1) return null

        // With no parseable entry price the floor becomes spot × (1 + percent/100).
        val costBasis = shares.avgEntryPrice.toDoubleOrNull() ?: spot
        val aboveCostPercent = params["minimum_strike_above_cost_percent"]?.toDoubleOrNull() ?: 5.0
        // The strike must clear both spot and the marked-up cost. Example: spot 100, cost 110, 5%
        // gives a floor of 115.5.
        val floor = max(spot, costBasis * (1.0 + aboveCostPercent / 100.0))

        val pick = same
            .filter { it.type == "call" && it.strike >= floor }
            .minByOrNull { deltaScore(it, shortCallDelta, spot) }
            ?: return null

        if (!creditMeetsMinimums(pick.bid, 0.0, params)) return null

        return Candidate(
            listOf(Leg(pick.symbol, "1", "sell")),
            pick.bid,
            "credit",
            0.0,
            quantityLimit = shareLimit
        )
    }

    private fun selectCashSecuredPut(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        val shortPutDelta = params["short_put_delta"]?.toDoubleOrNull() ?: 0.3
        val discount = params["minimum_discount_percent"]?.toDoubleOrNull() ?: 5.0

        // Example: spot 100 with a 5% discount keeps puts struck at 95 or lower.
        val pick = same
            .filter { it.type == "put" && it.strike <= (1.0 - discount / 100.0) * spot }
            .minByOrNull { deltaScore(it, shortPutDelta, spot) }
            ?: return null

        if (!creditMeetsMinimums(pick.bid, 0.0, params)) return null

        return Candidate(
            listOf(Leg(pick.symbol, "1", "sell")),
            pick.bid,
            "credit",
            (pick.strike - pick.bid) * 100.0
        )
    }

    /**
     * The keys must match the names the selectors read from params. Where both give a default,
     * these defaults equal the selectors' fallbacks.
     */
    private fun getParametersForStructure(s: Structure): List<ParameterDefinition> {
        val common = listOf(
            ParameterDefinition("underlying", "Underlying Symbol", ParameterType.STRING, "SPY"),
            ParameterDefinition("max_contracts", "Max Contracts", ParameterType.NUMBER, "1"),
            ParameterDefinition("target_dte", "Target DTE", ParameterType.DTE, "30"),
            ParameterDefinition("profit_target", "Profit Target (%)", ParameterType.PERCENTAGE, "50"),
            ParameterDefinition("stop_loss", "Stop Loss (%)", ParameterType.PERCENTAGE, "100"),
            ParameterDefinition("exit_dte", "Exit DTE", ParameterType.DTE, "2"),
            ParameterDefinition("limit_offset_percent", "Limit Offset (%)", ParameterType.PERCENTAGE, "0.0")
        )
        // This when has no else branch, so a new Structure value fails to compile until it gets a
        // case here.
        return when (s) {
            Structure.IRON_CONDOR -> common + listOf(
                ParameterDefinition("short_put_delta", "Short Put Delta", ParameterType.NUMBER, "0.20"),
                ParameterDefinition("short_call_delta", "Short Call Delta", ParameterType.NUMBER, "0.20"),
                ParameterDefinition("wing_width_percent", "Wing Width (%)", ParameterType.PERCENTAGE, "5.0")
            )
            Structure.PUT_CREDIT_SPREAD -> common + listOf(
                ParameterDefinition("short_put_delta", "Short Put Delta", ParameterType.NUMBER, "0.30"),
                ParameterDefinition("wing_width_percent", "Wing Width (%)", ParameterType.PERCENTAGE, "5.0")
            )
            Structure.SHORT_STRANGLE -> common + listOf(
                ParameterDefinition("short_put_delta", "Short Put Delta", ParameterType.NUMBER, "0.20"),
                ParameterDefinition("short_call_delta", "Short Call Delta", ParameterType.NUMBER, "0.20")
            )
            Structure.ZERO_DTE_GUARDRAIL_SPREAD -> common + listOf(
                ParameterDefinition("short_put_delta", "Short Put Delta", ParameterType.NUMBER, "0.16"),
                ParameterDefinition("short_call_delta", "Short Call Delta", ParameterType.NUMBER, "0.16"),
                ParameterDefinition("wing_width_dollars", "Wing Width ($)", ParameterType.NUMBER, "5.0")
            )
            Structure.CALENDAR_SPREAD -> common + listOf(
                ParameterDefinition("option_type", "Option Type", ParameterType.STRING, "call"),
                ParameterDefinition("near_min_dte", "Near Min DTE", ParameterType.DTE, "7"),
                ParameterDefinition("near_max_dte", "Near Max DTE", ParameterType.DTE, "14"),
                ParameterDefinition("far_min_dte", "Far Min DTE", ParameterType.DTE, "30"),
                ParameterDefinition("far_max_dte", "Far Max DTE", ParameterType.DTE, "60")
            )
            Structure.PROTECTIVE_COLLAR -> common + listOf(
                ParameterDefinition("put_delta", "Put Delta", ParameterType.NUMBER, "0.25"),
                ParameterDefinition("call_delta", "Call Delta", ParameterType.NUMBER, "0.25"),
                ParameterDefinition(
                    "minimum_put_discount_percent", "Min Put Discount (%)", ParameterType.PERCENTAGE, "5.0"
                ),
                ParameterDefinition(
                    "minimum_call_upside_percent", "Min Call Upside (%)", ParameterType.PERCENTAGE, "5.0"
                )
            )
            Structure.POOR_MANS_COVERED_CALL -> common + listOf(
                ParameterDefinition("long_call_delta", "Long Call Delta", ParameterType.NUMBER, "0.80"),
                ParameterDefinition("short_call_delta", "Short Call Delta", ParameterType.NUMBER, "0.30"),
                ParameterDefinition("long_min_dte", "Long Min DTE", ParameterType.DTE, "180"),
                ParameterDefinition("short_min_dte", "Short Min DTE", ParameterType.DTE, "21")
            )
            Structure.BROKEN_WING_BUTTERFLY -> common + listOf(
                ParameterDefinition("option_type", "Option Type", ParameterType.STRING, "put"),
                ParameterDefinition("body_delta", "Body Delta", ParameterType.NUMBER, "0.40"),
                ParameterDefinition("narrow_wing_percent", "Narrow Wing (%)", ParameterType.PERCENTAGE, "5.0"),
                ParameterDefinition("wide_wing_percent", "Wide Wing (%)", ParameterType.PERCENTAGE, "10.0")
            )
            Structure.COVERED_CALL -> common + listOf(
                ParameterDefinition("short_call_delta", "Short Call Delta", ParameterType.NUMBER, "0.30")
            )
            Structure.CASH_SECURED_PUT -> common + listOf(
                ParameterDefinition("short_put_delta", "Short Put Delta", ParameterType.NUMBER, "0.30")
            )
            Structure.FOLLOW_THE_MONEY, Structure.XSP_FOLLOW_THE_MONEY -> common + listOf(
                ParameterDefinition("opening_range_minutes", "Opening Range (Min)", ParameterType.NUMBER, "5"),
                ParameterDefinition("target_delta", "Target Delta", ParameterType.NUMBER, "0.60"),
                ParameterDefinition("max_debit", "Max Debit ($)", ParameterType.NUMBER, "5.00"),
                ParameterDefinition("trailing_stop_percent", "Trailing Stop (%)", ParameterType.PERCENTAGE, "20.0"),
                ParameterDefinition(
                    "reversal_buffer_percent", "Reversal Buffer (%)", ParameterType.PERCENTAGE, "0.0"
                )
            )
        }
    }
}
