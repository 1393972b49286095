/*
 * Picks and scores one candidate option trade for a named strategy from a list of option-chain
 * rows. Each Row rates its own liquidity, and score adds premium or credit bonuses and cost
 * filters per strategy. Most strategies use only the nearest expiry, starting from a put anchored
 * near 90% of spot and a call near 110%. Directional types go to trendCall or trendPut, which
 * search every expiry and need the matching bullish or bearish flag. A null result means empty
 * rows, non-positive spot, an unknown type, a missing leg or a failed filter.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

object WindowsScannerScore {
    /**
     * Legs list symbols in trade order; the broken-wing butterfly lists its body symbol twice for
     * its two short contracts.
     */
    data class Pick(val score: Double, val legs: List<String>)

    data class Row(
        val symbol: String,
        val type: String,
        val expiration: String,
        val strike: Double,
        val bid: Double,
        val ask: Double,
        val oi: Int,
        val volume: Long,
        val delta: Double?,
    ) {
        // Liquidity score: rewards open interest and volume, penalises a wide bid/ask spread.
        val score: Double
            get() {
                val mid = (bid + ask) / 2.0
                // Example: oi 99, volume 0, bid 1.0, ask 1.2 gives mid 1.1, ln 100 ≈ 4.61, spread
                // penalty 8 × 0.182 ≈ 1.45, so the score is about 3.16.
                return ln(oi + 1.0) + ln(volume + 1.0) - 8.0 * ((ask - bid) / mid)
            }
    }

    fun score(
        type: String,
        rows: List<Row>,
        spot: Double,
        directionalScore: Double? = null,
        bullish: Boolean = false,
        bearish: Boolean = false,
    ): Pick? {
        if (rows.isEmpty() || spot <= 0.0) return null
        // Expirations sort as strings, which matches calendar order for the ISO dates that
        // LocalDate.parse below expects.
        val sorted = rows.map { it.expiration }.distinct().sorted()
        val nearExp = sorted.first()
        // Null when there is only one expiry; only calendar-spreads needs a second one.
        val farExp = sorted.firstOrNull { it > nearExp }
        val near = rows.filter { it.expiration == nearExp }
        // Option of the given side in the nearest expiry whose strike is closest to the anchor.
        fun nearest(anchor: Double, side: String) = near
            .filter { it.type == side }
            .minByOrNull { abs(it.strike - anchor) }
        // With spot 100, the anchors are 90 for the put and 110 for the call; the closest strike
        // wins, so an inexact chain still yields a leg.
        val put = nearest(spot * 0.9, "put")
        val call = nearest(spot * 1.1, "call")
        // The bonus is added to the row's liquidity score.
        fun pick(row: Row?, bonus: Double = 0.0) = row?.let { Pick(it.score + bonus, listOf(it.symbol)) }
        return when (type) {
            "long-call", "ema-vwap-call" -> trendCall(rows, directionalScore, bullish)
            "long-put", "ema-vwap-put" -> trendPut(rows, directionalScore, bearish)
            "covered-calls" -> pick(call, (call?.bid ?: 0.0) / spot * 20)
            "protective-collar" -> {
                if (put == null || call == null) return null
                // A credit (negative debit) brings no penalty because of max. Example with spot
                // 100: put ask 2.5 and call bid 1.0 give debit 1.5, which is within 2.0, so the
                // penalty is 0.3.
                val debit = put.ask - call.bid
                if (debit <= 0.02 * spot) Pick(put.score + call.score - max(0.0, debit) / spot * 20, listOf(put.symbol, call.symbol)) else null
            }
            "cash-secured-puts" -> pick(put, (put?.bid ?: 0.0) / spot * 20)
            "put-credit-spreads" -> {
                // The long put is the lower strike nearest 95% of the short strike. Example: short
                // 90 bid 1.2 and long 85 ask 0.5 give 0.7 / 5 × 10 = 1.4 bonus; the width is
                // floored at 1.
                val long = put?.let { p -> near.filter { it.type == "put" && it.strike < p.strike }.minByOrNull { abs(it.strike - 0.95 * p.strike) } }
                if (put == null || long == null || put.bid <= long.ask) null else Pick(put.score + long.score + (put.bid - long.ask) / max(1.0, put.strike - long.strike) * 10, listOf(put.symbol, long.symbol))
            }
            "short-strangles" -> if (put == null || call == null) null else Pick(put.score + call.score + (put.bid + call.bid) / spot * 20, listOf(put.symbol, call.symbol))
            "iron-condors" -> {
                val lp = put?.let { p -> near.filter { it.type == "put" && it.strike < p.strike }.minByOrNull { abs(it.strike - 0.95 * p.strike) } }
                val lc = call?.let { c -> near.filter { it.type == "call" && it.strike > c.strike }.minByOrNull { abs(it.strike - 1.05 * c.strike) } }
                // The condor must collect a net credit, but unlike the other credit trades it gets
                // no credit bonus.
                if (put == null || call == null || lp == null || lc == null || put.bid + call.bid <= lp.ask + lc.ask) null else Pick(put.score + call.score + lp.score + lc.score, listOf(put.symbol, lp.symbol, call.symbol, lc.symbol))
            }
            "calendar-spreads" -> {
                if (farExp == null) null else {
                    val atm = nearest(spot, "call")
                    // The far leg is the next expiry's call closest to the near at-the-money
                    // strike; any strike gap is penalised as a fraction of spot.
                    val far = atm?.strike?.let { k -> rows.filter { it.expiration == farExp && it.type == "call" }.minByOrNull { abs(it.strike - k) } }
                    if (atm == null || far == null) null else Pick(atm.score + far.score - abs(atm.strike - far.strike) / spot, listOf(atm.symbol, far.symbol))
                }
            }
            "broken-wing-butterfly" -> {
                val body = near.filter { it.type == "put" && it.strike < spot }.minByOrNull { abs(it.strike - 0.95 * spot) }
                // With spot 100, the body is near 95, the upper wing near 97.85 and the lower wing
                // near 89.3.
                val up = body?.strike?.let { k -> near.filter { it.type == "put" && it.strike > k }.minByOrNull { abs(it.strike - 1.03 * k) } }
                val down = body?.strike?.let { k -> near.filter { it.type == "put" && it.strike < k }.minByOrNull { abs(it.strike - 0.94 * k) } }
                if (up == null || body == null || down == null) null else {
                    val debit = up.ask + down.ask - 2 * body.bid
                    // Only a broken wing passes: the lower gap must exceed the upper gap, and the
                    // debit must be at most 1% of spot.
                    if (body.strike - down.strike <= up.strike - body.strike || debit > 0.01 * spot) null else Pick(up.score + 2 * body.score + down.score - 5 * max(0.0, debit), listOf(up.symbol, body.symbol, body.symbol, down.symbol))
                }
            }
            "zero-dte-guardrail-spread" -> {
                val width = 5.0
                // Short legs: out-of-the-money options with |delta| closest to 0.16.
                val sp = near.filter { it.type == "put" && it.delta != null && it.strike < spot }.minByOrNull { abs(abs(it.delta!!) - 0.16) }
                val sc = near.filter { it.type == "call" && it.delta != null && it.strike > spot }.minByOrNull { abs(abs(it.delta!!) - 0.16) }
                // The long wings target strikes 5 points beyond each short strike.
                val lp = sp?.strike?.let { s -> near.filter { it.type == "put" && it.strike < s }.minByOrNull { abs(it.strike - (s - width)) } }
                val lc = sc?.strike?.let { s -> near.filter { it.type == "call" && it.strike > s }.minByOrNull { abs(it.strike - (s + width)) } }
                if (sp == null || sc == null || lp == null || lc == null) null else {
                    val credit = sp.bid + sc.bid - lp.ask - lc.ask
                    // Risk uses the wider side. Example: credit 0.90 over width 5 is 0.18, which
                    // passes the 0.20 and 15% floors and adds 3.6.
                    val riskWidth = max(sp.strike - lp.strike, lc.strike - sc.strike)
                    if (credit < 0.20 || riskWidth <= 0 || credit / riskWidth < 0.15) null else Pick(sp.score + sc.score + lp.score + lc.score + credit / riskWidth * 20, listOf(lp.symbol, sp.symbol, sc.symbol, lc.symbol))
                }
            }
            "poor-mans-covered-call" -> {
                // Days to expiry are counted from today's UTC date.
                val today = LocalDate.now(ZoneOffset.UTC)
                fun dte(e: String) = ChronoUnit.DAYS.between(today, LocalDate.parse(e))
                // The short leg uses the earliest expiry 21 to 60 days out; the long leg uses the
                // latest expiry at least 180 days out.
                val shortExp = sorted.firstOrNull { dte(it) in 21..60 }
                val longExp = sorted.lastOrNull { dte(it) >= 180 }
                val short = shortExp?.let { e -> rows.filter { it.expiration == e && it.type == "call" && it.strike > spot }.minByOrNull { abs(it.strike - 1.10 * spot) } }
                val long = longExp?.let { e -> rows.filter { it.expiration == e && it.type == "call" && it.strike < spot }.minByOrNull { abs(it.strike - 0.75 * spot) } }
                if (short == null || long == null) null else {
                    val debit = long.ask - short.bid
                    // The long call's intrinsic value must be at least half its ask; the bonus is
                    // the short bid relative to the net debit.
                    if (debit <= 0 || long.ask <= 0 || max(0.0, spot - long.strike) / long.ask < 0.50) null else Pick(long.score + short.score + short.bid / debit * 10, listOf(long.symbol, short.symbol))
                }
            }
            else -> null
        }
    }

    // Directional single-leg pick: |delta| in 0.45..0.75, closest to 0.60, ties broken by higher score.
    private fun trendCall(rows: List<Row>, directionalScore: Double?, bullish: Boolean): Pick? {
        if (!bullish) return null
        // The delta filter ensures delta is non-null for the sort; the optional directional score
        // is added as a bonus.
        return rows.filter { it.type == "call" }.filter { it.delta?.let { d -> abs(d) in 0.45..0.75 } == true }.sortedWith(compareBy<Row> { abs(abs(it.delta!!) - 0.60) }.thenByDescending { it.score }).firstOrNull()?.let { Pick(it.score + (directionalScore ?: 0.0), listOf(it.symbol)) }
    }

    /**
     * Mirrors trendCall using puts and the bearish flag.
     */
    private fun trendPut(rows: List<Row>, directionalScore: Double?, bearish: Boolean): Pick? {
        if (!bearish) return null
        return rows.filter { it.type == "put" }.filter { it.delta?.let { d -> abs(d) in 0.45..0.75 } == true }.sortedWith(compareBy<Row> { abs(abs(it.delta!!) - 0.60) }.thenByDescending { it.score }).firstOrNull()?.let { Pick(it.score + (directionalScore ?: 0.0), listOf(it.symbol)) }
    }
}
