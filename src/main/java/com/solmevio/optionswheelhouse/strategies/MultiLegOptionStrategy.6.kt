package com.solmevio.optionswheelhouse.strategies

import kotlin.math.max

class MultiLegOptionStrategy : Strategy {
    private fun selectCalendarSpread(
        rows: List<OptionRow>,
        spot: Double,
        params: Map<String, String>,
    ): Candidate? {
        val kind = params["option_type"] ?: "call"
        val nearDelta = params["target_delta"]?.toDoubleOrNull() ?: 0.50
        val nearMin = params["near_min_dte"]?.toIntOrNull() ?: 7
        val nearMax = params["near_max_dte"]?.toIntOrNull() ?: 14
        val farMin = params["far_min_dte"]?.toIntOrNull() ?: 30
        val farMax = params["far_max_dte"]?.toIntOrNull() ?: 60
        val nearCandidates = rows.filter { it.dte in nearMin..nearMax && it.type == kind }
        val near = nearCandidates.minByOrNull { deltaScore(it, nearDelta, spot) } ?: return null
        // The far leg must match the near leg's type and strike exactly, or no spread is built.
        val farCandidates = rows.filter { it.type == near.type && it.strike == near.strike && it.dte in farMin..farMax }
        // Integer division gives the midpoint; with the defaults 30..60 the target is 45 days.
        val far = farCandidates.minByOrNull { kotlin.math.abs(it.dte - (farMin + farMax) / 2) } ?: return null
        // Buy far, sell near for a net debit.
        val debit = far.ask - near.bid
        if (debit <= 0) return null
        val maxDebit = params["max_debit"]?.toDoubleOrNull() ?: 5.0
        if (debit > maxDebit) return null
        return Candidate(
            listOf(
                Leg(near.symbol, "1", "sell"),
                Leg(far.symbol, "1", "buy"),
            ),
            debit, "debit", debit * 100,
        )
    }

    private fun selectProtectiveCollar(
        rows: List<OptionRow>,
        spot: Double,
        params: Map<String, String>,
        positions: List<BrokerPosition>,
    ): Candidate? {
        val putDelta = params["put_delta"]?.toDoubleOrNull() ?: 0.25
        val callDelta = params["call_delta"]?.toDoubleOrNull() ?: 0.25
        val minDiscount = params["minimum_put_discount_percent"]?.toDoubleOrNull() ?: 5.0
        val minUpside = params["minimum_call_upside_percent"]?.toDoubleOrNull() ?: 5.0
        val pos = positions.firstOrNull {
            it.symbol == params["underlying"] || it.symbol == params["symbol"]
        } ?: return null
        val qty = kotlin.math.abs(pos.qty.toDoubleOrNull() ?: 0.0)
        // Only whole 100-share lots count, so 250 shares gives 2 units and 99 gives none. A short
        // position counts too, because the quantity is taken as absolute.
        val units = qty.toInt() / 100
        if (units < 1) return null
        val avgEntry = pos.avgEntryPrice.toDoubleOrNull() ?: spot
        // Spot 100 with a 5% discount allows puts at strikes of 95 or lower.
        val maxPutStrike = spot * (1 - minDiscount / 100)
        // The floor sits above the higher of spot and average entry. For example, spot 100, entry
        // 110 and 5% give calls at 115.5 or higher.
        val minCallStrike = maxOf(spot, avgEntry) * (1 + minUpside / 100)
        val put = rows.filter {
            it.type == "put" && it.strike <= maxPutStrike
        }.minByOrNull { deltaScore(it, putDelta, spot) } ?: return null
        val call = rows.filter {
            it.type == "call" && it.strike >= minCallStrike
        }.minByOrNull { deltaScore(it, callDelta, spot) } ?: return null
        // Buy put, sell call; the net can be a debit or a credit.
        val debit = put.ask - call.bid
        val maxDebit = params["max_net_debit"]?.toDoubleOrNull() ?: 2.0
        // There is no lower bound, so any net credit passes.
        if (debit > maxDebit) return null
        // Max loss per unit is the distance down to the put strike plus any debit, with credits
        // not subtracted. Spot 100, put 95 and debit 1 give 600.
        return Candidate(
            listOf(
                Leg(put.symbol, "1", "buy"),
                Leg(call.symbol, "1", "sell"),
            ),
            kotlin.math.abs(debit), if (debit >= 0) "debit" else "credit", (spot - put.strike + maxOf(debit, 0.0)) * 100,
            unitsFactor = units,
        )
    }

    private fun selectPoorMansCoveredCall(
        rows: List<OptionRow>,
        spot: Double,
        params: Map<String, String>,
    ): Candidate? {
        val shortMin = params["short_min_dte"]?.toIntOrNull() ?: 21
        val shortMax = params["short_max_dte"]?.toIntOrNull() ?: 45
        val longMin = params["long_min_dte"]?.toIntOrNull() ?: 180
        val longMax = params["long_max_dte"]?.toIntOrNull() ?: 365
        val longDelta = params["long_call_delta"]?.toDoubleOrNull() ?: 0.80
        val shortDelta = params["short_call_delta"]?.toDoubleOrNull() ?: 0.30
        val shortCands = rows.filter { it.type == "call" && it.dte in shortMin..shortMax }
        val longCands = rows.filter { it.type == "call" && it.dte in longMin..longMax }
        val longTargetDte = params["long_target_dte"]?.toIntOrNull() ?: 270
        val shortTargetDte = params["short_target_dte"]?.toIntOrNull() ?: 30
        // Rank by delta distance when delta is finite, otherwise by distance from the target DTE.
        val longCall = longCands.filter { it.strike < spot }.minByOrNull {
            val d = it.delta
            // NaN or infinite deltas fail this check, so those rows are ranked by distance from
            // the target DTE instead, within the same ranking as delta distances.
            if (kotlin.math.abs(d) <= Double.MAX_VALUE) {
                kotlin.math.abs(d - longDelta)
            } else {
                kotlin.math.abs(it.dte - longTargetDte).toDouble()
            }
        } ?: return null
        val minShortStrike = longCall.strike + (params["minimum_strike_width"]?.toDoubleOrNull() ?: 1.0)
        val shortCall = shortCands.filter { it.strike >= minShortStrike }.minByOrNull {
            val d = it.delta
            if (kotlin.math.abs(d) <= Double.MAX_VALUE) {
                kotlin.math.abs(d - shortDelta)
            } else {
                kotlin.math.abs(it.dte - shortTargetDte).toDouble()
            }
        } ?: return null
        // Buy the long-dated call, sell the near-dated call → debit.
        val debit = longCall.ask - shortCall.bid
        // Strike 80, spot 100 and ask 25 give 80%. A zero ask yields 0, which the default 70%
        // floor rejects.
        val longIntrinsicPercent = if (longCall.ask > 0) max(0.0, spot - longCall.strike) / longCall.ask * 100 else 0.0
        if (debit <= 0.0) return null
        val maxDebit = params["max_net_debit"]?.toDoubleOrNull() ?: 50.0
        if (debit > maxDebit) return null
        val minIntrinsic = params["minimum_long_intrinsic_percent"]?.toDoubleOrNull() ?: 70.0
        if (longIntrinsicPercent < minIntrinsic) return null
        return Candidate(
            listOf(
                Leg(longCall.symbol, "1", "buy"),
                Leg(shortCall.symbol, "1", "sell"),
            ),
            debit, "debit", debit * 100,
        )
    }

}
