/*
 * Builds a ranked list of up to ten symbols that show confirmed opening-range momentum backed by
 * option flow. It loads an optionable universe and takes it in batches of fifty to fetch quotes
 * and 5- and 15-minute bars. Each symbol with a usable price goes to score, which runs
 * ConfirmedOpeningRangeSignal.evaluate and then checks nearby option contracts for directional
 * open interest and a liquid near-expiry contract. Signal reasons, option checks and error
 * categories pile up in shared collections during the loop and end up in the result metadata.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.ln
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * clock supplies the single scan instant used for the bar window, signal evaluation and the result
 * id.
 */
class ConfirmedOpeningRangeListGenerator(
    private val client: BrokerClient,
    private val clock: () -> Instant = { Instant.now() },
) : ListGenerator {
    override val id = "confirmed-opening-range-momentum"
    override val name = "Confirmed Opening Range Momentum Candidates"
    override val description = "Requires a fresh completed opening-range signal, trend alignment, option flow, and liquidity."
    override val requiredProductId = "scan:follow-the-money"

    // The whole body is one try expression, so any exception other than cancellation becomes a
    // result with id "error", no symbols and no metadata.
    override suspend fun generate(accountId: String, parameters: Map<String, String>): ListGeneratorResult = try {
        val generatedAt = clock()
        val universe = client.getOptionableUniverse(accountId, 500)
        val ranked = mutableListOf<Pair<String, Double>>()
        var quotedCandidates = 0
        var candidateErrors = 0
        val errorCategories = linkedMapOf<String, Int>()
        val signalReasons = linkedMapOf<String, Int>()
        val optionChecks = mutableListOf<ConfirmedOptionCheck>()

        // distinct keeps a duplicated symbol from being scored twice, and chunked(50) gives
        // batches of at most fifty symbols.
        for (batch in universe.symbols.distinct().chunked(50)) {
            val quotes = client.getLatestStockQuotes(batch)
            val quoted = batch.filter {
                val quote = quotes[it] ?: return@filter false
                // Spot is the bid-ask midpoint when both sides are positive, otherwise the larger
                // side; for example bid 0 and ask 12 gives 12, which passes the inclusive 10 to
                // 1,500 range.
                val spot = if (quote.bidPrice > 0.0 && quote.askPrice > 0.0) (quote.bidPrice + quote.askPrice) / 2.0 else maxOf(quote.bidPrice, quote.askPrice)
                spot in 10.0..1_500.0
            }
            // Both bar requests cover the same eight-day window ending at generatedAt.
            val five = client.getRecentBarsBatch(quoted, "5Min", generatedAt.minus(8, ChronoUnit.DAYS).toString(), generatedAt.toString())
            val fifteen = client.getRecentBarsBatch(quoted, "15Min", generatedAt.minus(8, ChronoUnit.DAYS).toString(), generatedAt.toString())
            // Only symbols that passed the price filter are counted, and this count is the
            // denominator for allCandidatesFailed.
            quotedCandidates += quoted.size
            for (symbol in quoted) {
                val quote = quotes[symbol] ?: continue
                try {
                    val score = score(
                        symbol,
                        generatedAt,
                        quote,
                        five[symbol].orEmpty(),
                        fifteen[symbol].orEmpty(),
                        signalReasons,
                        optionChecks,
                    )
                    if (score != null) ranked += score
                } catch (error: Exception) {
                    // A rate-limit error leaves the loop and reaches the outer catch, which ends
                    // the whole scan with an error result, while other per-symbol errors are
                    // tallied by category and the scan continues.
                    if (error is CancellationException || ScannerBrokerError.isRateLimit(error)) throw error
                    candidateErrors += 1
                    val category = ScannerBrokerError.category(error)
                    errorCategories[category] = (errorCategories[category] ?: 0) + 1
                }
            }
        }

        // For example, 30 quoted and 30 errors gives "failed", but zero quoted never counts as
        // failed and ends as no_matches.
        val allCandidatesFailed = quotedCandidates > 0 && candidateErrors == quotedCandidates
        val guidance = when {
            allCandidatesFailed -> "Every candidate encountered a broker-data error. Verify the Alpaca paper account and retry."
            ranked.isEmpty() -> "No symbol passed the completed-candle opening-range breakout or retest, VWAP slope, five- and fifteen-minute EMA alignment, relative-volume, extension, option-flow, and liquid-option requirements."
            else -> "Found ${ranked.size} qualifying symbols."
        }
        val diagnostics = buildMap {
            put("universeSource", universe.source)
            put("universeGeneratedAt", universe.generatedAt)
            put("universeSize", universe.symbols.size.toString())
            put("universeWarning", universe.warning.orEmpty())
            put("quotedCandidates", quotedCandidates.toString())
            put("candidateErrors", candidateErrors.toString())
            put("qualifyingSymbols", ranked.size.toString())
            put("outcome", if (allCandidatesFailed) "failed" else if (ranked.isEmpty()) "no_matches" else "success")
            put("guidance", guidance)
            // Counts the evaluations whose reason was the qualifying one, before any option
            // checks.
            put("stockQualified", (signalReasons["confirmed_opening_range_momentum"] ?: 0).toString())
            put("optionChainsChecked", optionChecks.size.toString())
            put(
                "confirmedOptionChecks",
                Json.encodeToString(ListSerializer(ConfirmedOptionCheck.serializer()), optionChecks.take(100)),
            )
            // Sorting the maps makes the order of the prefixed keys independent of the order in
            // which symbols were encountered.
            signalReasons.toSortedMap().forEach { (reason, count) -> put("confirmedSignalReason.$reason", count.toString()) }
            errorCategories.toSortedMap().forEach { (category, count) -> put("candidateError.$category", count.toString()) }
        }
        if (allCandidatesFailed) {
            ListGeneratorResult("error", "Error", emptyList(), id, error = guidance, metadata = diagnostics)
        } else {
            // The id carries the scan's epoch seconds, and the ten highest scores are returned in
            // descending order.
            ListGeneratorResult(
                "$id-${generatedAt.epochSecond}",
                name,
                ranked.sortedByDescending { it.second }.take(10).map { it.first },
                id,
                metadata = diagnostics,
            )
        }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        ListGeneratorResult("error", "Error", emptyList(), id, error = error.message ?: error::class.java.simpleName)
    }

    private suspend fun score(
        symbol: String,
        generatedAt: Instant,
        quote: StockQuote,
        five: List<StockBar>,
        fifteen: List<StockBar>,
        signalReasons: MutableMap<String, Int>,
        optionChecks: MutableList<ConfirmedOptionCheck>,
    ): Pair<String, Double>? {
        if (symbol == "XSP") return null
        val spot = if (quote.bidPrice > 0.0 && quote.askPrice > 0.0) (quote.bidPrice + quote.askPrice) / 2.0 else maxOf(quote.bidPrice, quote.askPrice)
        // This repeats the batch price filter, so score also rejects out-of-range prices when
        // called on its own.
        if (spot < 10.0 || spot > 1_500.0) return null
        val signal = ConfirmedOpeningRangeSignal.evaluate(five, fifteen, generatedAt)
        // Every evaluation adds to its reason count, including rejected ones, and a null direction
        // rejects the symbol.
        signalReasons[signal.reason] = (signalReasons[signal.reason] ?: 0) + 1
        val direction = signal.direction ?: return null
        val contracts = buildList {
            // Strike bounds are 65% and 135% of spot, so a spot of 100 asks for strikes from 65 to
            // 135.
            for (type in listOf("call", "put")) addAll(client.getOptionContracts(symbol, type, spot * 0.65, spot * 1.35, 0, 14))
        }
        if (contracts.isEmpty()) {
            // A symbol with no contracts is still recorded, with zero counts and a "0.0" flow
            // ratio.
            optionChecks += ConfirmedOptionCheck(symbol, direction, 0, 0, 0, 0, "0.0", false)
            return null
        }
        val snapshots = client.getOptionSnapshots(contracts.map(OptionContract::symbol))
        val rows = mutableListOf<Row>()
        for (contract in contracts) {
            val snapshot = snapshots[contract.symbol] ?: continue
            val live = snapshot.latestQuote ?: continue
            val mid = (live.bidPrice + live.askPrice) / 2.0
            val openInterest = contract.openInterest ?: 0
            // Contracts are dropped for an open interest below 25 or a spread above 25% of mid;
            // bid 1.00 and ask 1.30 give 0.30 / 1.15 ≈ 0.26, which is rejected.
            if (!live.bidPrice.isFinite() || !live.askPrice.isFinite() || !mid.isFinite() || live.bidPrice <= 0.0 || live.askPrice < live.bidPrice ||
                mid <= 0.0 || (live.askPrice - live.bidPrice) / mid > 0.25 || openInterest < 25
            ) continue
            val delta = snapshot.delta ?: continue
            if (!delta.isFinite()) continue
            // Liquidity rises with open interest and volume and falls with spread; open interest
            // 99, volume 0 and a 0.10 spread on a 2.00 mid give ln 100 − 0.4 ≈ 4.21.
            val liquidity = ln(openInterest + 1.0) + ln((snapshot.volume ?: 0L).coerceAtLeast(0L) + 1.0) - (8.0 * (live.askPrice - live.bidPrice) / mid)
            // The type is lowercased so it matches the "call" and "put" comparisons below.
            rows += Row(contract.type.lowercase(Locale.ROOT), contract.expirationDate, openInterest, delta, liquidity)
        }
        val callOpenInterest = rows.filter { it.type == "call" }.sumOf { it.openInterest }
        val putOpenInterest = rows.filter { it.type == "put" }.sumOf { it.openInterest }
        val aligned = if (direction == "call") callOpenInterest else putOpenInterest
        val opposing = if (direction == "call") putOpenInterest else callOpenInterest
        // Open interest of 300 aligned against 200 opposing gives 1.5, positive aligned against
        // zero opposing gives infinity, and both zero gives 0.
        val flowRatio = when {
            opposing > 0 -> aligned.toDouble() / opposing
            aligned > 0 -> Double.POSITIVE_INFINITY
            else -> 0.0
        }
        // near is the smallest expiration string across calls and puts together, so the contract
        // picked must share that expiration even if only the opposite type has it.
        val near = rows.minOfOrNull { it.expiration }
        // This needs a flow ratio of at least 1.1 and picks the directional contract with |delta|
        // in 0.45 to 0.80 closest to 0.60, with higher liquidity winning ties.
        val best = if (flowRatio < 1.1 || near == null) null else rows
            .filter { it.type == direction && it.expiration == near && abs(it.delta) in 0.45..0.80 }
            .minWithOrNull(compareBy<Row> { abs(abs(it.delta) - 0.60) }.thenByDescending { it.liquidity })
        // flowRatio is stored as text so an infinite ratio still encodes to JSON.
        optionChecks += ConfirmedOptionCheck(symbol, direction, contracts.size, rows.size, callOpenInterest, putOpenInterest, flowRatio.toString(), best != null)
        if (best == null) return null
        // Liquidity 4.2, relative volume 2.0, extension 1.5 and an infinite flow ratio capped at 5
        // give 4.2 + 10 − 1.5 + 15 = 27.7.
        return symbol to best.liquidity + (signal.relativeVolume ?: 0.0) * 5.0 - (signal.extensionPercent ?: 0.0) + minOf(flowRatio, 5.0) * 3.0
    }

    // One record is kept for each symbol whose signal had a direction, and the list is written
    // into the metadata as JSON.
    @Serializable
    private data class ConfirmedOptionCheck(
        val symbol: String,
        val direction: String,
        val optionContracts: Int,
        val liquidRows: Int,
        val callOpenInterest: Int,
        val putOpenInterest: Int,
        val flowRatio: String,
        val selected: Boolean,
    )

    // One contract that passed the quote, spread, open-interest and delta checks, together with
    // its liquidity score.
    private data class Row(val type: String, val expiration: String, val openInterest: Int, val delta: Double, val liquidity: Double)
}
