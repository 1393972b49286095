/*
 * Ranks the most active stock symbols by how strongly open interest in their near-dated options
 * leans to one side. generate fetches up to 50 symbols, drops duplicates, scores each one and
 * keeps the ten highest. score works from the midpoint stock price. It loads calls and puts struck
 * within 35% of that price and expiring in 0 to 14 days, then keeps only liquid contracts. It
 * rejects the symbol unless the heavier side has both enough open interest and room to move. Any
 * exception except cancellation becomes an error result.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Follow-the-money scanner candidates.
 *
 * Favors underlyings where same-side open interest dominates opposite-side open interest, the
 * most-held strike on the dominant side still has room beyond the spot price, and a liquid
 * near-term option can express the directional thesis. It ranks liquid candidates rather than
 * suggesting every symmetric chain.
 */
class FollowTheMoneyListGenerator(private val client: BrokerClient) : ListGenerator {
    override val id = "follow-the-money"
    override val name = "Top 10 Follow The Money Candidates"
    override val description = "Ranks liquid options when same-side open interest and strike room support the direction."
    override val requiredProductId: String = "scan:follow-the-money"

    override suspend fun generate(accountId: String, parameters: Map<String, String>): ListGeneratorResult {
        return try {
            val universe = client.getMostActiveSymbols(50)

            val ranked = universe
                .distinct()
                .mapNotNull { symbol -> score(symbol) }
                .sortedByDescending { it.second }
                .take(10)
                .map { it.first }

            ListGeneratorResult("$id-${Instant.now().epochSecond}", name, ranked, id)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it can propagate instead of being reported as
            // an ordinary error result.
            if (e is CancellationException) throw e
            ListGeneratorResult("error", "Error", emptyList(), id, error = e.message ?: e.javaClass.simpleName)
        }
    }

    private suspend fun score(symbol: String): Pair<String, Double>? {
        val quote = client.getLatestStockQuote(symbol)
        // When only one side of the quote is positive, that side is used; bid 0 and ask 20 gives
        // 20, while both zero gives 0 and is rejected below.
        val spot = if (quote.bidPrice > 0.0 && quote.askPrice > 0.0) {
            (quote.bidPrice + quote.askPrice) / 2.0
        } else {
            max(quote.bidPrice, quote.askPrice)
        }
        if (spot < 10.0 || spot > 1_500.0) return null

        val calls = client.getOptionContracts(symbol, "call", spot * 0.65, spot * 1.35, 0, 14)
        val puts = client.getOptionContracts(symbol, "put", spot * 0.65, spot * 1.35, 0, 14)
        val contracts = calls + puts
        if (contracts.isEmpty()) return null

        val snapshots = client.getOptionSnapshots(contracts.map { it.symbol })

        val rows = contracts.mapNotNull { contract ->
            val snapshot = snapshots[contract.symbol] ?: return@mapNotNull null
            val q = snapshot.latestQuote ?: return@mapNotNull null
            val mid = (q.bidPrice + q.askPrice) / 2.0
            val oi = contract.openInterest ?: 0
            // The spread may be at most 25% of mid: bid 1.00 and ask 1.20 gives mid 1.10 and about
            // 0.18, so it passes; open interest must be at least 25.
            if (q.bidPrice <= 0.0 || q.askPrice < q.bidPrice || mid <= 0.0 || ((q.askPrice - q.bidPrice) / mid) > 0.25 || oi < 25) return@mapNotNull null
            val strike = contract.strikePrice.toDoubleOrNull() ?: return@mapNotNull null
            // Row score rewards log open interest and log volume and subtracts 8 times the
            // relative spread, so a 0.18 spread costs about 1.45.
            Row(
                type = contract.type.lowercase(),
                expiration = contract.expirationDate,
                strike = strike,
                openInterest = oi,
                delta = snapshot.delta,
                score = ln(oi + 1.0) + ln((snapshot.volume ?: 0L) + 1.0) - 8.0 * (q.askPrice - q.bidPrice) / mid
            )
        }
        if (rows.isEmpty()) return null

        val callOi = rows.filter { it.type == "call" }.sumOf { it.openInterest }
        val putOi = rows.filter { it.type == "put" }.sumOf { it.openInterest }
        // Equal call and put open interest counts as bullish.
        val bullish = callOi >= putOi
        val dominantSide = if (bullish) "call" else "put"
        val dominant = rows.filter { it.type == dominantSide }
        val dominantOi = if (bullish) callOi else putOi
        val opposingOi = if (bullish) putOi else callOi
        // With no opposing open interest the ratio is infinite; the final score caps it at 5.
        val oiRatio = if (opposingOi > 0) dominantOi.toDouble() / opposingOi else if (dominantOi > 0) Double.POSITIVE_INFINITY else 0.0

        val mostHeld = dominant.maxByOrNull { it.openInterest } ?: return null
        // Spot 100 with the most-held call at strike 110 gives 0.10 room; a strike at or behind
        // spot rejects the symbol.
        val roomPct = if (bullish) {
            (mostHeld.strike - spot) / spot
        } else {
            (spot - mostHeld.strike) / spot
        }
        if (oiRatio < 1.1 || roomPct <= 0.0) return null

        // Nearest expiration across all liquid rows
        val near = rows.minOf { it.expiration }
        // The nearest expiration is taken over both sides, so if the dominant side has no row
        // there, the symbol is dropped. Among the remaining rows, the one with absolute delta
        // nearest 0.60 wins, and ties go to the higher row score.
        val target = rows
            .filter { it.type == dominantSide && it.expiration == near && it.delta != null && abs(it.delta) in 0.45..0.80 }
            .maxWithOrNull(compareBy<Row> { -abs(abs(it.delta!!) - 0.60) }.thenBy { it.score })
            ?: return null

        // Ratio 2 and room 0.10 add 6 plus 10 on top of the target score and log dominant open
        // interest.
        return symbol to (target.score +
            ln(dominantOi + 1.0) +
            min(oiRatio, 5.0) * 3.0 +
            roomPct * 100.0)
    }

    /**
     * Holds one liquid contract that passed the filter, with its strike parsed to a number.
     */
    private data class Row(
        val type: String,
        val expiration: String,
        val strike: Double,
        val openInterest: Int,
        val delta: Double?,
        val score: Double
    )
}
