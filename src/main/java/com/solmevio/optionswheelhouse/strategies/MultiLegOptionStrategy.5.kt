package com.solmevio.optionswheelhouse.strategies

import kotlin.math.abs
import kotlin.math.max

// Candidate selectors for iron condors, put credit spreads, short strangles and
// zero-DTE guardrail trades, which pick option legs from a list of rows around the spot price.
class MultiLegOptionStrategy : Strategy {

    private fun selectIronCondor(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        // A missing or unparseable parameter falls back to the default.
        val shortPutDelta = params["short_put_delta"]?.toDoubleOrNull() ?: 0.2
        val shortCallDelta = params["short_call_delta"]?.toDoubleOrNull() ?: 0.2
        val wingPct = params["wing_width_percent"]?.toDoubleOrNull() ?: 5.0
        // Strikes equal to spot fall in neither list. If any leg finds no candidate, the selector
        // returns null.
        val shortPut = same.filter { it.type == "put" && it.strike < spot }
            .minByOrNull { deltaScore(it, shortPutDelta, spot) } ?: return null
        val shortCall = same.filter { it.type == "call" && it.strike > spot }
            .minByOrNull { deltaScore(it, shortCallDelta, spot) } ?: return null
        // The long put aims for a strike wingPct below the short put, so a 100 short put at 5%
        // aims at 95. Only strikes strictly below the short strike qualify, so the wing width is
        // never zero.
        val longPut = same.filter { it.type == "put" && it.strike < shortPut.strike }
            .minByOrNull { abs(it.strike - shortPut.strike * (1.0 - wingPct / 100.0)) } ?: return null
        val longCall = same.filter { it.type == "call" && it.strike > shortCall.strike }
            .minByOrNull { abs(it.strike - shortCall.strike * (1.0 + wingPct / 100.0)) } ?: return null
        // Sold legs are valued at the bid and bought legs at the ask, so the credit assumes the
        // less favourable side of each quote. It can come out zero or negative.
        val credit = shortPut.bid + shortCall.bid - longPut.ask - longCall.ask
        // Risk uses the wider wing because only one side can finish in the money at expiry.
        // Example: wings 5 and 4 with a credit of 1.20 give (5 − 1.20) × 100 = 380.
        val maxWidth = max(shortPut.strike - longPut.strike, longCall.strike - shortCall.strike)
        if (!creditMeetsMinimums(credit, maxWidth, params)) return null
        return Candidate(
            listOf(
                Leg(longPut.symbol, "1", "buy"),
                Leg(shortPut.symbol, "1", "sell"),
                Leg(shortCall.symbol, "1", "sell"),
                Leg(longCall.symbol, "1", "buy")
            ),
            credit,
            "credit",
            (maxWidth - credit) * 100.0
        )
    }

    private fun selectPutCreditSpread(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        val shortPutDelta = params["short_put_delta"]?.toDoubleOrNull() ?: 0.3
        val wingPct = params["wing_width_percent"]?.toDoubleOrNull() ?: 5.0
        val shortPut = same.filter { it.type == "put" && it.strike < spot }
            .minByOrNull { deltaScore(it, shortPutDelta, spot) } ?: return null
        val longPut = same.filter { it.type == "put" && it.strike < shortPut.strike }
            .minByOrNull { abs(it.strike - shortPut.strike * (1.0 - wingPct / 100.0)) } ?: return null
        val credit = shortPut.bid - longPut.ask
        val width = shortPut.strike - longPut.strike
        if (!creditMeetsMinimums(credit, width, params)) return null
        return Candidate(
            listOf(
                Leg(shortPut.symbol, "1", "sell"),
                Leg(longPut.symbol, "1", "buy")
            ),
            credit,
            "credit",
            (width - credit) * 100.0
        )
    }

    private fun selectShortStrangle(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        val shortPutDelta = params["short_put_delta"]?.toDoubleOrNull() ?: 0.2
        val shortCallDelta = params["short_call_delta"]?.toDoubleOrNull() ?: 0.2
        val shortPut = same.filter { it.type == "put" && it.strike < spot }
            .minByOrNull { deltaScore(it, shortPutDelta, spot) } ?: return null
        val shortCall = same.filter { it.type == "call" && it.strike > spot }
            .minByOrNull { deltaScore(it, shortCallDelta, spot) } ?: return null
        val credit = shortPut.bid + shortCall.bid
        // A width of 0.0 is passed because a strangle has no long wings.
        if (!creditMeetsMinimums(credit, 0.0, params)) return null
        // The risk figure is the put strike times 100, so a strike of 90 gives 9000.
        return Candidate(
            listOf(
                Leg(shortPut.symbol, "1", "sell"),
                Leg(shortCall.symbol, "1", "sell")
            ),
            credit,
            "credit",
            shortPut.strike * 100.0
        )
    }

    private fun selectZeroDteGuardrail(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        val shortPutDelta = params["short_put_delta"]?.toDoubleOrNull() ?: 0.16
        val shortCallDelta = params["short_call_delta"]?.toDoubleOrNull() ?: 0.16
        val wingDollars = params["wing_width_dollars"]?.toDoubleOrNull() ?: 5.0
        val shortPut = same.filter { it.type == "put" && it.strike < spot }
            .minByOrNull { deltaScore(it, shortPutDelta, spot) } ?: return null
        val shortCall = same.filter { it.type == "call" && it.strike > spot }
            .minByOrNull { deltaScore(it, shortCallDelta, spot) } ?: return null
        // Here the wing is a fixed dollar distance rather than a percentage. A 400 short put with
        // a 5.0 wing aims at 395.
        val longPut = same.filter { it.type == "put" && it.strike < shortPut.strike }
            .minByOrNull { abs((shortPut.strike - it.strike) - wingDollars) } ?: return null
        val longCall = same.filter { it.type == "call" && it.strike > shortCall.strike }
            .minByOrNull { abs((it.strike - shortCall.strike) - wingDollars) } ?: return null
        val credit = shortPut.bid + shortCall.bid - longPut.ask - longCall.ask
        val maxWidth = max(shortPut.strike - longPut.strike, longCall.strike - shortCall.strike)
        if (!creditMeetsMinimums(credit, maxWidth, params)) return null
        return Candidate(
            listOf(
                Leg(longPut.symbol, "1", "buy"),
                Leg(shortPut.symbol, "1", "sell"),
                Leg(shortCall.symbol, "1", "sell"),
                Leg(longCall.symbol, "1", "buy")
            ),
            credit,
            "credit",
            (maxWidth - credit) * 100.0
        )
    }
}
