/*
 * Builds a watchlist of up to ten symbols that show a stretched completed 4-hour move and have a
 * liquid option contract in the fade direction. generate takes an optionable universe, quotes its
 * symbols in batches, keeps those priced from 10 to 1500, fetches 45 days of 30-minute bars and
 * passes each survivor to score. score evaluates FadeSignal on 4-hour bars built from those
 * 30-minute bars, picks the best call or put, and returns a ranking value. It also adds to the
 * signalReasons and optionChecks collections that generate turns into diagnostics metadata.
 * Failures on single symbols are counted by category, while cancellation and rate-limit errors
 * stop the whole scan.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Days between the expiration and a 35-day target; null if the date can't be parsed.
fun fadeDteDistance(expirationDate: String, now: Instant): Double? {
    // The expiration counts as midnight UTC of the given date, and text that won't parse returns
    // null, so the caller drops that contract.
    val expiration = runCatching {
        LocalDate.parse(expirationDate).atStartOfDay().toInstant(ZoneOffset.UTC)
    }.getOrNull() ?: return null
    // Fractional days, so an expiration 40.25 days ahead gives distance 5.25, and one 2 days past
    // gives -2, so distance 37.
    val dte = (expiration.toEpochMilli() - now.toEpochMilli()) / (1000.0 * 60 * 60 * 24)
    return abs(dte - 35.0)
}

/**
 * All market data comes through client, and clock can be replaced to fix the instant a scan runs
 * at.
 */
class FadeListGenerator(
    private val client: BrokerClient,
    private val clock: () -> Instant = { Instant.now() },
) : ListGenerator {
    override val id = "fade-4h-30m"
    override val name = "Top 10 4-Hour Stretch / 30-Minute Confirmation Watchlist"
    override val description =
        "Finds stretched symbols with a liquid option in the fade direction."
    override val requiredProductId = "scan:$id"
    override suspend fun generate(
        accountId: String,
        parameters: Map<String, String>,
    ): ListGeneratorResult {
        return try {
            // now is read once, so the bar window, signal age, DTE distances and result id all
            // share one instant.
            val now = clock()
            val universe = client.getOptionableUniverse(accountId, 500)
            // take runs before distinct, so duplicates among the first 150 leave fewer than 150
            // symbols.
            val symbols = universe.symbols.take(150).distinct()
            val ranked = mutableListOf<Pair<String, Double>>()
            var quotedCandidates = 0
            var candidateErrors = 0
            val candidateErrorCategories = mutableMapOf<String, Int>()
            val signalReasons = mutableMapOf<String, Int>()
            val optionChecks = mutableListOf<FadeOptionCheck>()
            // Each batch of 50 makes one quote request and one bar request, while the counters and
            // maps build up across all batches.
            symbols.chunked(50).forEach { batch ->
                val quotes = client.getLatestStockQuotes(batch)
                val quoted = batch.filter { symbol ->
                    val quote = quotes[symbol] ?: return@filter false
                    // Spot is the bid/ask midpoint when both sides are positive, else the larger
                    // side; bid 0 and ask 12 gives 12, which passes the inclusive range.
                    val spot =
                        if (quote.bidPrice > 0 && quote.askPrice > 0) (quote.bidPrice + quote.askPrice) / 2
                        else max(quote.bidPrice, quote.askPrice)
                    spot in 10.0..1500.0
                }
                // Bars are requested only for symbols that passed the price filter.
                val bars = client.getRecentBarsBatch(
                    quoted,
                    "30Min",
                    now.minus(45, ChronoUnit.DAYS).toString(),
                    now.toString(),
                )
                // This count is the denominator of the all-failed test below.
                quotedCandidates += quoted.size
                for (symbol in quoted) {
                    // quoted holds only symbols found in quotes; the continue just satisfies the
                    // null check.
                    val quote = quotes[symbol] ?: continue
                    try {
                        score(
                            symbol,
                            now,
                            quote,
                            bars[symbol].orEmpty(),
                            signalReasons,
                            optionChecks,
                        )?.let(ranked::add)
                    } catch (error: Exception) {
                        // Cancellation and rate-limit errors abort the scan, and the outer catch
                        // turns a rate limit into an error result while cancellation keeps
                        // propagating.
                        if (error is CancellationException || ScannerBrokerError.isRateLimit(error)) {
                            throw error
                        }
                        // Any other error skips only this symbol, counted under its category.
                        candidateErrors += 1
                        val category = ScannerBrokerError.category(error)
                        candidateErrorCategories[category] = (candidateErrorCategories[category] ?: 0) + 1
                    }
                }
            }
            // At least one quoted candidate is needed, so an empty or fully price-filtered batch
            // set reports no_matches, not failure.
            val allCandidatesFailed = quotedCandidates > 0 && candidateErrors == quotedCandidates
            val guidance = when {
                allCandidatesFailed ->
                    "Every candidate encountered a broker-data error. Verify the Alpaca paper account and retry."
                ranked.isEmpty() ->
                    "No symbol had both a statistically stretched completed 4-hour move " +
                        "and a liquid option in the intended fade direction. This is a " +
                        "valid no-match result; the watchlist does not require the later " +
                        "30-minute entry confirmation."
                else -> "Found ${ranked.size} qualifying symbols."
            }
            // Per-reason and per-error-category counts are appended under prefixed keys, so they
            // can't overwrite the fixed keys in this map.
            val diagnostics = mapOf(
                "universeSource" to universe.source,
                "universeGeneratedAt" to universe.generatedAt,
                "universeSize" to universe.symbols.size.toString(),
                "evaluatedSymbols" to symbols.size.toString(),
                "universeWarning" to universe.warning.orEmpty(),
                "quotedCandidates" to quotedCandidates.toString(),
                "candidateErrors" to candidateErrors.toString(),
                "qualifyingSymbols" to ranked.size.toString(),
                "outcome" to when {
                    allCandidatesFailed -> "failed"
                    ranked.isEmpty() -> "no_matches"
                    else -> "success"
                },
                "guidance" to guidance,
                "fourHourStretched" to signalReasons
                    .filterKeys {
                        // Sums the counts of just these three signal reasons.
                        it in setOf(
                            "thirty_minute_failure_not_confirmed",
                            "thirty_minute_signal_stale",
                            "stretch_and_failure_confirmed",
                        )
                    }
                    .values.sum().toString(),
                "optionChainsChecked" to optionChecks.size.toString(),
                "fadeOptionChecks" to
                    Json.encodeToString(optionChecks.take(100)),
            ) +
                signalReasons.toSortedMap().mapKeys { "fadeSignalReason.${it.key}" }
                    .mapValues { it.value.toString() } +
                candidateErrorCategories.toSortedMap().mapKeys { "candidateError.${it.key}" }
                    .mapValues { it.value.toString() }
            // Unlike the outer catch, this error result keeps the diagnostics.
            if (allCandidatesFailed) {
                return ListGeneratorResult(
                    "error",
                    "Error",
                    emptyList(),
                    id,
                    error = guidance,
                    metadata = diagnostics,
                )
            }
            // The id gets the scan's epoch second, and symbols are ranked by score, highest first,
            // keeping ten.
            ListGeneratorResult(
                id = "$id-${now.epochSecond}",
                name = name,
                symbols = ranked
                    .sortedByDescending { it.second }
                    .take(10)
                    .map { it.first },
                scanType = id,
                metadata = diagnostics,
            )
        } catch (error: Exception) {
            // Cancellation must keep propagating; other errors become a result whose message falls
            // back to the exception's class name.
            if (error is CancellationException) throw error
            ListGeneratorResult(
                "error",
                "Error",
                emptyList(),
                id,
                error = error.message ?: error::class.java.simpleName,
            )
        }
    }

    // Returns the symbol with its ranking value, or null when spot is out of range, the signal has
    // no fade direction or no contract qualifies. Every call past the price check counts one
    // signal reason, and every call with a direction records exactly one option check.
    private suspend fun score(
        symbol: String,
        now: Instant,
        quote: StockQuote,
        thirty: List<StockBar>,
        signalReasons: MutableMap<String, Int>,
        optionChecks: MutableList<FadeOptionCheck>,
    ): Pair<String, Double>? {
        val spot =
            if (quote.bidPrice > 0 && quote.askPrice > 0) {
                (quote.bidPrice + quote.askPrice) / 2
            } else {
                max(quote.bidPrice, quote.askPrice)
            }
        // This repeats the price filter from generate, so score holds the rule when called alone.
        if (spot < 10.0 || spot > 1500.0) return null
        val four = FadeSignal.aggregateFourHourBars(thirty)
        // The watchlist needs only the completed 4-hour stretch and an eligible
        // option contract; the later 30-minute entry confirmation is not required here.
        val signal = FadeSignal.evaluate(
            four,
            thirty,
            now,
            FadeSignal.Config(maxSignalAgeMinutes = 1080.0),
        )
        // The reason is counted before the direction check, so signals with no direction still
        // show in the diagnostics.
        signalReasons[signal.reason] = (signalReasons[signal.reason] ?: 0) + 1
        val direction = signal.fadeDirection ?: return null
        // Direction "up" maps to calls; any other direction maps to puts.
        val optionType = if (direction == "up") "call" else "put"
        // The bounds bracket spot; for spot 100 they are 65 and 135, passed along with 14 and 90.
        val contracts = client.getOptionContracts(
            symbol,
            optionType,
            spot * 0.65,
            spot * 1.35,
            14,
            90,
        )
        // With no contracts, the check records zero counts and selected false.
        if (contracts.isEmpty()) {
            optionChecks.add(
                FadeOptionCheck(
                    symbol = symbol,
                    direction = optionType,
                    confirmationStatus = signal.decision,
                    zScore = signal.zScore,
                    liquidRows = 0,
                    directionalRows = 0,
                    finiteDeltaRows = 0,
                    deltaEligibleRows = 0,
                    selected = false,
                ),
            )
            return null
        }
        // All contracts are snapshotted in one request; a contract with no snapshot or quote is
        // skipped without being counted.
        val snapshots = client.getOptionSnapshots(contracts.map { it.symbol })
        var liquidRows = 0
        var finiteDeltaRows = 0
        var deltaEligibleRows = 0
        val best = contracts.mapNotNull { contract ->
            val snapshot = snapshots[contract.symbol] ?: return@mapNotNull null
            val latestQuote = snapshot.latestQuote ?: return@mapNotNull null
            val bid = latestQuote.bidPrice
            val ask = latestQuote.askPrice
            val mid = (bid + ask) / 2
            val openInterest = contract.openInterest ?: 0
            if (!bid.isFinite() || !ask.isFinite() || !mid.isFinite()) return@mapNotNull null
            // A liquid row needs a positive bid, ask at least bid, spread at most 25% of mid and
            // open interest of 25 or more, a missing value counting as 0; bid 1.80 and ask 2.20
            // give a 0.20 ratio, which passes.
            if (bid <= 0 || ask < bid || mid <= 0 || (ask - bid) / mid > .25 || openInterest < 25) {
                return@mapNotNull null
            }
            liquidRows += 1
            // Only contracts with an absolute delta in [0.45, 0.75] are eligible;
            // the sort below prefers the center of that band.
            val rawDelta = snapshot.delta ?: return@mapNotNull null
            if (!rawDelta.isFinite()) return@mapNotNull null
            // The sign is dropped so put and call deltas face the same band.
            val delta = abs(rawDelta)
            finiteDeltaRows += 1
            if (delta !in 0.45..0.75) return@mapNotNull null
            deltaEligibleRows += 1
            // A contract whose expiration won't parse is dropped after it has been counted as
            // delta-eligible.
            val dteDistance = fadeDteDistance(contract.expirationDate, now) ?: return@mapNotNull null
            // Liquidity rewards open interest and volume and penalises wide spreads.
            Candidate(
                dteDistance,
                abs(delta - 0.60),
                ln(openInterest + 1.0) + ln((snapshot.volume ?: 0L).coerceAtLeast(0L) + 1.0) -
                    8.0 * (ask - bid) / mid,
            )
        }.minWithOrNull(
            compareBy<Candidate> { it.distanceToTargetDte }.thenBy { it.distanceToTargetDelta }.thenByDescending {
                it.liquidityScore
            },
        )
        // directionalRows counts every contract returned, including those with no snapshot.
        optionChecks.add(
            FadeOptionCheck(
                symbol = symbol,
                direction = optionType,
                confirmationStatus = signal.decision,
                zScore = signal.zScore,
                liquidRows = liquidRows,
                directionalRows = contracts.size,
                finiteDeltaRows = finiteDeltaRows,
                deltaEligibleRows = deltaEligibleRows,
                selected = best != null,
            ),
        )
        if (best == null) return null
        // Score is liquidity plus ten times the absolute z-score (0 if missing), plus 10 when the
        // decision is "trade"; liquidity 3 and z -2.5 give 28, or 38 when trading.
        return symbol to
            best.liquidityScore +
            abs(signal.zScore ?: 0.0) * 10 +
            if (signal.decision == "trade") 10 else 0
    }

    // One entry per symbol whose signal had a direction, serialized into the fadeOptionChecks
    // diagnostic.
    @Serializable
    private data class FadeOptionCheck(
        val symbol: String,
        val direction: String,
        val confirmationStatus: String,
        val zScore: Double?,
        val liquidRows: Int,
        val directionalRows: Int,
        val finiteDeltaRows: Int,
        val deltaEligibleRows: Int,
        val selected: Boolean,
    )
    // The field order matches the comparator's priority in score.
    private data class Candidate(
        val distanceToTargetDte: Double,
        val distanceToTargetDelta: Double,
        val liquidityScore: Double,
    )
}
