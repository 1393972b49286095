package com.solmevio.optionswheelhouse.strategies

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.min

class MultiLegOptionStrategy(
    private val client: BrokerClient,
    private val structure: Structure
) : Strategy {
    // Filter counters and thresholds from the most recent option chain fetch
    private var lastChainDetails: Map<String, String>? = null

    private suspend fun fetchOptionChain(underlying: String, spot: Double, params: Map<String, String>): List<OptionRow> {
        // The first key that parses as an integer wins. A value that doesn't parse falls through
        // to the next key.
        val minDte = params["near_min_dte"]?.toIntOrNull()
            ?: params["short_min_dte"]?.toIntOrNull()
            ?: params["min_dte"]?.toIntOrNull()
            ?: 0
        val maxDte = params["far_max_dte"]?.toIntOrNull()
            ?: params["long_max_dte"]?.toIntOrNull()
            ?: params["max_dte"]?.toIntOrNull()
            ?: 90
        // Strikes are limited to 50%–150% of spot. A spot of 200 keeps strikes from 100 to 300.
        val contracts = client.getOptionContracts(underlying, "both", spot * 0.50, spot * 1.50, minDte, maxDte)
        val snapshots = client.getOptionSnapshots(contracts.map { it.symbol })
        val today = LocalDate.now()
        var missingSnapshot = 0
        var unusableQuote = 0
        var lowOpenInterest = 0
        var narrowSpread = 0
        var wideSpread = 0
        val rows = contracts.mapNotNull { c ->
            val snapshot = snapshots[c.symbol]
            val q = snapshot?.latestQuote
            // Open interest missing from both the contract and the snapshot counts as 0, so it
            // fails any positive minimum.
            val oi = c.openInterest ?: snapshot?.openInterest ?: 0
            val minOi = params["min_open_interest"]?.toIntOrNull() ?: 100
            val minSpreadPct = params["min_bid_ask_percent"]?.toDoubleOrNull() ?: 0.0
            val maxSpreadPct = params["max_bid_ask_percent"]?.toDoubleOrNull() ?: 20.0
            // These counters are only diagnostics, and one contract can raise several of them.
            // Rejection is decided only by the filter below.
            if (snapshot == null) missingSnapshot++
            if (q == null || q.bidPrice <= 0.0 || q.askPrice < q.bidPrice) unusableQuote++
            if (oi < minOi) lowOpenInterest++
            if (q != null && q.bidPrice > 0.0 && q.askPrice >= q.bidPrice && oi >= minOi &&
                WindowsOptionParity.spreadPercent(q.bidPrice, q.askPrice) < minSpreadPct
            ) {
                narrowSpread++
            }
            if (q != null && WindowsOptionParity.spreadPercent(q.bidPrice, q.askPrice) > maxSpreadPct) wideSpread++
            if (q == null || oi < minOi || !WindowsOptionParity.entrySpreadAllowed(q.bidPrice, q.askPrice, params)) return@mapNotNull null
            OptionRow(
                symbol = c.symbol,
                type = c.type,
                strike = c.strikePrice.toDoubleOrNull() ?: 0.0,
                expiration = c.expirationDate,
                dte = ChronoUnit.DAYS.between(today, LocalDate.parse(c.expirationDate)).toInt(),
                bid = q.bidPrice,
                ask = q.askPrice,
                delta = snapshot?.delta ?: Double.NaN,
                iv = snapshot?.iv ?: 0.0,
                oi = oi
            )
        }
        lastChainDetails = mapOf(
            "minDte" to minDte.toString(),
            "maxDte" to maxDte.toString(),
            "contractCount" to contracts.size.toString(),
            "snapshotCount" to snapshots.size.toString(),
            "eligibleQuoteCount" to rows.size.toString(),
            "missingSnapshotCount" to missingSnapshot.toString(),
            "unusableQuoteCount" to unusableQuote.toString(),
            "lowOpenInterestCount" to lowOpenInterest.toString(),
            "narrowSpreadCount" to narrowSpread.toString(),
            "wideSpreadCount" to wideSpread.toString(),
            "minBidAskPercent" to (params["min_bid_ask_percent"] ?: "0"),
            "maxBidAskPercent" to (params["max_bid_ask_percent"] ?: "20")
        )
        return rows
    }

    private fun selectCandidate(rows: List<OptionRow>, spot: Double, params: Map<String, String>, positions: List<BrokerPosition>): Candidate? {
        val targetDte = params["target_dte"]?.toIntOrNull() ?: params["dte_target"]?.toIntOrNull() ?: 30
        // Picks the expiry whose days to expiry are closest to targetDte. On a tie the earlier one
        // in row order wins. For example, with a target of 30, expiries at 28 and 32 days both
        // score 2. No rows means no expiry, so the result is null.
        val expiry = rows.map { it.expiration }.distinct().minByOrNull { exp ->
            val dte = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(exp)).toInt()
            abs(dte - targetDte)
        } ?: return null
        val same = rows.filter { it.expiration == expiry }
        return when (structure) {
            Structure.IRON_CONDOR -> selectIronCondor(same, spot, params)
            Structure.PUT_CREDIT_SPREAD -> selectPutCreditSpread(same, spot, params)
            Structure.SHORT_STRANGLE -> selectShortStrangle(same, spot, params)
            Structure.ZERO_DTE_GUARDRAIL_SPREAD -> selectZeroDteGuardrail(same, spot, params)
            // This gets every row, not just one expiry, because it spans two expiries.
            Structure.CALENDAR_SPREAD -> selectCalendarSpread(rows, spot, params)
            Structure.PROTECTIVE_COLLAR -> selectProtectiveCollar(same, spot, params, positions)
            Structure.POOR_MANS_COVERED_CALL -> selectPoorMansCoveredCall(rows, spot, params)
            Structure.BROKEN_WING_BUTTERFLY -> selectBrokenWingButterfly(same, spot, params)
            Structure.COVERED_CALL -> selectCoveredCall(same, spot, params, positions)
            Structure.CASH_SECURED_PUT -> selectCashSecuredPut(same, spot, params)
            Structure.FOLLOW_THE_MONEY, Structure.XSP_FOLLOW_THE_MONEY -> selectFollowTheMoney(same, spot, params)
        }
    }

    private fun selectFollowTheMoney(same: List<OptionRow>, spot: Double, params: Map<String, String>): Candidate? {
        val type = params["option_type"] ?: "call"
        val targetDelta = params["target_delta"]?.toDoubleOrNull() ?: 0.60
        val maxDebit = params["max_debit"]?.toDoubleOrNull() ?: 5.0
        val pick = same.filter { it.type == type && it.ask <= maxDebit }
            .minByOrNull { if (targetDelta == 0.0) anyDeltaScore(it, type, params) else deltaScore(it, targetDelta, spot) } ?: return null
        // The offset raises the limit above the ask, then it is capped at maxDebit. For example,
        // ask 2.00 with a 5% offset gives 2.10. The total is priced at 100 times the per-share
        // limit.
        val limit = pick.ask * (1.0 + (params["limit_offset_percent"]?.toDoubleOrNull() ?: 0.0) / 100.0)
        return Candidate(listOf(Leg(pick.symbol, "1", "buy")), min(limit, maxDebit), "debit", min(limit, maxDebit) * 100.0, pick.iv)
    }
}
