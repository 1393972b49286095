/*
 * Runs one options or stock scan over a symbol universe and returns the top ten symbols, plus a
 * funnel of counters that explains where candidates dropped out. generate fetches the universe and
 * stock quotes, and for the two EMA/VWAP scans it also fetches five- and fifteen-minute bars in
 * batch to build per-symbol signals. It then sends each priced symbol through calculateScore,
 * which applies the trend or signal gate, option-chain lookup, liquidity filters and
 * WindowsScannerScore.score. Each step's CandidateOutcome is folded into shared counters and an
 * audit list, which end up as string metadata on the ListGeneratorResult. Rate-limit errors and
 * cancellation are rethrown, and other failures become error results.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The scan's behaviour is chosen entirely by comparing id against fixed strings, so adding a scan
 * means touching fetchUniverse, calculateScore, the metadata limits and noMatchGuidance together.
 */
class GenericStrategyScanner(
    private val client: BrokerClient,
    override val id: String,
    override val name: String,
    override val description: String,
    override val requiredProductId: String? = null
) : ListGenerator {

    /**
     * parameters and accountId are not read here; the same inputs give the same scan whatever the
     * caller passes.
     */
    override suspend fun generate(accountId: String, parameters: Map<String, String>): ListGeneratorResult {
        return try {
            val stocks = fetchUniverse()
            val quotes = client.getLatestStockQuotes(stocks)
            // Only these two exact ids trigger the batched bar fetch; any other id leaves
            // emaSignals empty, so calculateScore gets a null signal.
            val isEmaVwapScan = id == "ema-vwap-call" || id == "ema-vwap-put"
            val now = Instant.now()
            val emaSignals = if (isEmaVwapScan) {
                // Eight days of calendar seconds gives the intraday signal several sessions of
                // history even across a weekend.
                val from = now.minusSeconds(8 * 24 * 60 * 60).toString()
                val bullish = id == "ema-vwap-call"
                val fiveMinuteBars = client.getRecentBarsBatch(stocks, "5Min", from, now.toString())
                val fifteenMinuteBars = client.getRecentBarsBatch(stocks, "15Min", from, now.toString())
                // Symbols without bars still get an evaluation on empty lists, so every universe
                // symbol has an entry in the map.
                stocks.associateWith { stock ->
                    EmaVwapScannerSignal.evaluateDetailed(
                        fiveBars = fiveMinuteBars[stock].orEmpty(),
                        fifteenBars = fifteenMinuteBars[stock].orEmpty(),
                        now = now,
                        bullish = bullish
                    )
                }
            } else {
                emptyMap()
            }

            // These counters are captured and mutated by the mapNotNull lambda below, so they must
            // be read only after it finishes.
            var candidateErrors = 0
            var quotedCandidates = 0
            var signalGatesPassed = 0
            var optionChainsChecked = 0
            var optionContractsSeen = 0
            var liquidOptionRows = 0
            val liquidityFailures = linkedMapOf<String, Int>()
            val rejectedCounts = linkedMapOf<String, Int>()
            val errorCounts = linkedMapOf<String, Int>()
            val candidateAudit = mutableListOf<ScanCandidateAudit>()

            // Local helper so every rejection path increments the same per-reason tally that later
            // becomes the rejected.* metadata keys.
            fun reject(reason: String) {
                rejectedCounts[reason] = rejectedCounts.getOrElse(reason) { 0 } + 1
            }

            val scored = stocks.mapNotNull { symbol ->
                val quote = quotes[symbol]
                if (quote == null) {
                    reject("missing_stock_quote")
                    candidateAudit += ScanCandidateAudit(symbol, "rejected", "missing_stock_quote")
                    return@mapNotNull null
                }
                // Uses the midpoint when both sides are positive, otherwise whichever side is
                // present: bid 99 and ask 101 give 100, while bid 0 and ask 101 give 101.
                val price = if (quote.bidPrice > 0 && quote.askPrice > 0) (quote.bidPrice + quote.askPrice) / 2 else maxOf(quote.bidPrice, quote.askPrice)
                // The check rejects NaN from a bad quote as well as prices outside 10 to 1,500,
                // for example a 4.50 stock.
                if (!price.isFinite() || price !in 10.0..1_500.0) {
                    reject("stock_price_out_of_range")
                    candidateAudit += ScanCandidateAudit(symbol, "rejected", "stock_price_out_of_range")
                    return@mapNotNull null
                }
                // Counted only after both stock-level checks pass, so it is the denominator for
                // the all-errors test further down.
                quotedCandidates++
                val signal = emaSignals[symbol]
                try {
                    val outcome = calculateScore(symbol, price, signal)
                    // Each outcome adds to the scan-wide totals whether or not it produced a pick,
                    // so the funnel shows how far rejected symbols got.
                    if (outcome.signalGatePassed) signalGatesPassed++
                    if (outcome.optionChainChecked) optionChainsChecked++
                    optionContractsSeen += outcome.optionContracts ?: 0
                    liquidOptionRows += outcome.liquidOptionRows ?: 0
                    outcome.liquidityFailures.forEach { (reason, count) ->
                        liquidityFailures[reason] = liquidityFailures.getOrElse(reason) { 0 } + count
                    }
                    outcome.pick?.let {
                        candidateAudit += outcome.audit(symbol, "qualified", "selected")
                        RankedSymbol(symbol, it.score, it.legs)
                    } ?: run {
                        reject(outcome.reason)
                        candidateAudit += outcome.audit(symbol, "rejected", outcome.reason)
                        null
                    }
                } catch (throwable: Exception) {
                    // Rate limits and cancellation abort the whole scan through the outer catch,
                    // because continuing would only repeat the same failure; other exceptions are
                    // charged to this symbol alone.
                    if (ScannerBrokerError.isRateLimit(throwable) || throwable is CancellationException) throw throwable
                    candidateErrors++
                    reject("broker_data_error")
                    // The error category comes from ScannerBrokerError and is tallied separately
                    // so metadata can show candidateError.<category> counts.
                    val category = ScannerBrokerError.category(throwable)
                    errorCounts[category] = errorCounts.getOrElse(category) { 0 } + 1
                    candidateAudit += ScanCandidateAudit(symbol, "error", "broker_data_error", errorCategory = category)
                    null
                }
            }.sortedByDescending { it.score }

            // All values are strings because the result metadata is a string map; nested data such
            // as the audit is JSON-encoded.
            val funnelMetadata = buildMap {
                // These limits repeat the universe sizes chosen in fetchUniverse and must be
                // changed together with it.
                put("universeLimit", if (id == "zero-dte-guardrail-spread") "2" else if (isEmaVwapScan) "100" else "50")
                put("signalEvaluationLimit", if (id == "zero-dte-guardrail-spread") "2" else if (isEmaVwapScan) "100" else "50")
                put("universeSymbols", stocks.size.toString())
                put("quotedCandidates", quotedCandidates.toString())
                put("signalCandidates", quotedCandidates.toString())
                put("candidateErrors", candidateErrors.toString())
                put("qualifyingSymbols", scored.size.toString())
                put("preOptionGatesPassed", signalGatesPassed.toString())
                put("signalsQualified", optionChainsChecked.toString())
                put("optionChainsChecked", optionChainsChecked.toString())
                put("optionContractsSeen", optionContractsSeen.toString())
                put("liquidOptionRows", liquidOptionRows.toString())
                // The audit is capped at its first 100 entries in universe order so the metadata
                // stays bounded.
                put("candidateAudit", Json.encodeToString(candidateAudit.take(100)))
                // Sorting the maps makes the key order stable regardless of the order in which
                // reasons were first seen.
                rejectedCounts.toSortedMap().forEach { (reason, count) -> put("rejected.$reason", count.toString()) }
                liquidityFailures.toSortedMap().forEach { (reason, count) -> put("optionLiquidity.$reason", count.toString()) }
                errorCounts.toSortedMap().forEach { (category, count) -> put("candidateError.$category", count.toString()) }
            }

            // candidateErrors only counts quoted symbols, so reaching quotedCandidates means that
            // every symbol that got past pricing failed on broker data. Zero quoted candidates
            // falls through to the normal no-match path instead.
            if (quotedCandidates > 0 && candidateErrors >= quotedCandidates) {
                return ListGeneratorResult(
                    id = "error",
                    name = "Error",
                    symbols = emptyList(),
                    scanType = id,
                    error = "Every candidate encountered a broker-data error. Verify the Alpaca paper account and retry.",
                    metadata = funnelMetadata + ("outcome" to "failed")
                )
            }

            // The epoch-second suffix gives each run a distinct id while scanType keeps the stable
            // scan id.
            ListGeneratorResult(
                id = "$id-${Instant.now().epochSecond}",
                name = name,
                symbols = scored.take(10).map { it.symbol },
                scanType = id,
                metadata = funnelMetadata + mapOf(
                    "outcome" to if (scored.isEmpty()) "no_matches" else "success",
                    "guidance" to if (scored.isNotEmpty()) {
                        "Found ${scored.size} qualifying symbols."
                    } else if (optionContractsSeen > 0 && liquidityFailures["missing_quote"] == optionContractsSeen) {
                        "Alpaca returned option contracts and snapshots without latest quotes. Check the option snapshot feed and account data access in Settings before relying on this scanner."
                    } else {
                        noMatchGuidance()
                    }
                ) + scored.take(10).flatMap { ranked ->
                    listOf(
                        "score.${ranked.symbol}" to ranked.score.toString(),
                        "selectedLegs.${ranked.symbol}" to ranked.legs.joinToString(", ")
                    ).filter { it.second.isNotBlank() }
                }
            )
        } catch (throwable: Exception) {
            // Cancellation must propagate so the coroutine actually stops; every other exception,
            // including the rethrown rate limit, becomes an error result carrying its message.
            if (throwable is CancellationException) throw throwable
            ListGeneratorResult(
                id = "error",
                name = "Error",
                symbols = emptyList(),
                scanType = id,
                error = throwable.message
            )
        }
    }

    /**
     * Carries one symbol's result plus the partial funnel data. The defaults describe a symbol
     * rejected before any option data was fetched.
     */
    private data class CandidateOutcome(
        val pick: WindowsScannerScore.Pick? = null,
        val reason: String = "strategy_selection",
        val signalGatePassed: Boolean = false,
        val optionChainChecked: Boolean = false,
        val optionContracts: Int? = null,
        val liquidOptionRows: Int? = null,
        val liquidityFailures: Map<String, Int> = emptyMap()
    ) {
        /**
         * Builds the per-symbol audit entry from this outcome's counters, with score and legs only
         * present when there is a pick.
         */
        fun audit(symbol: String, outcome: String, reason: String) = ScanCandidateAudit(
            symbol = symbol,
            outcome = outcome,
            reason = reason,
            signalGatePassed = signalGatePassed,
            optionContracts = optionContracts,
            liquidOptionRows = liquidOptionRows,
            liquidityFailures = liquidityFailures.toSortedMap(),
            score = pick?.score,
            selectedLegs = pick?.legs.orEmpty()
        )
    }

    private data class RankedSymbol(val symbol: String, val score: Double, val legs: List<String>)

    /**
     * The zero-DTE scan is fixed to two index funds. The EMA/VWAP scans take 100 most-active
     * symbols and all others 50, and an empty list aborts the scan through the outer catch.
     */
    private suspend fun fetchUniverse(): List<String> {
        if (id == "zero-dte-guardrail-spread") return listOf("SPY", "QQQ")
        val limit = if (id.startsWith("ema-vwap-")) 100 else 50
        return client.getMostActiveSymbols(limit).ifEmpty { throw IllegalArgumentException("Alpaca returned no most-active symbols.") }
    }

    private suspend fun calculateScore(symbol: String, spot: Double, emaSignal: EmaVwapScannerSignal.Decision?): CandidateOutcome {
        // The stock-only scan skips options entirely: a passing trend score becomes the pick with
        // no legs.
        if (id == "trend-stock") return trendScore(symbol, stock = true)?.let {
            CandidateOutcome(pick = WindowsScannerScore.Pick(it, emptyList()), signalGatePassed = true)
        } ?: CandidateOutcome(reason = "trend_filter")
        val emaBias: Double? = if (id == "ema-vwap-call" || id == "ema-vwap-put") {
            // A missing signal or a null score ends the symbol here, and the signal's own
            // rejection text, when present, becomes the rejection reason.
            emaSignal?.score ?: return CandidateOutcome(reason = emaSignal?.rejection ?: "ema_vwap_signal")
        } else null
        // Long call and put scans need the daily trend filter, and the bearish direction is used
        // for long-put.
        val trend = if (id == "long-call" || id == "long-put") {
            trendScore(symbol, bullish = id == "long-call") ?: return CandidateOutcome(reason = "trend_filter")
        } else null

        // The expiry window is 14 to 90 days by default, 14 to 365 for the poor-man's covered
        // call, and same-day only for zero-DTE.
        val minimumDays = if (id == "zero-dte-guardrail-spread") 0 else 14
        val maximumDays = when (id) {
            "zero-dte-guardrail-spread" -> 0
            "poor-mans-covered-call" -> 365
            else -> 90
        }
        // The strike band runs from 65% to 135% of spot (50% at the low end for the covered-call
        // variant): spot 100 gives strikes from 65 to 135.
        val lowerStrike = if (id == "poor-mans-covered-call") spot * 0.50 else spot * 0.65
        // Calls and puts are fetched with separate requests and combined into one list.
        val contracts = listOf("call", "put").flatMap { type ->
            client.getOptionContracts(symbol, type, lowerStrike, spot * 1.35, minimumDays, maximumDays)
        }
        if (contracts.isEmpty()) return CandidateOutcome(
            reason = "no_option_contracts",
            signalGatePassed = true,
            optionChainChecked = true,
            optionContracts = 0,
            liquidOptionRows = 0
        )

        val snapshots = client.getOptionSnapshots(contracts.map { it.symbol })
        // The zero-DTE scan uses tighter liquidity limits: a spread of at most 12% of mid and an
        // open interest of at least 500, against 25% and 25 for other scans.
        val maximumSpread = if (id == "zero-dte-guardrail-spread") 0.12 else 0.25
        val minimumOpenInterest = if (id == "zero-dte-guardrail-spread") 500 else 25
        val liquidityFailures = linkedMapOf<String, Int>()
        fun countLiquidityFailure(reason: String) {
            liquidityFailures[reason] = liquidityFailures.getOrElse(reason) { 0 } + 1
        }

        // Each contract is checked in a fixed order and only its first failing check is counted,
        // so the failure counts add up to contracts.size minus rows.size.
        val rows = contracts.mapNotNull { contract ->
            val snapshot = snapshots[contract.symbol]
            if (snapshot == null) {
                countLiquidityFailure("missing_snapshot")
                return@mapNotNull null
            }
            val quote = snapshot.latestQuote
            if (quote == null) {
                countLiquidityFailure("missing_quote")
                return@mapNotNull null
            }
            val bid = quote.bidPrice
            val ask = quote.askPrice
            val mid = (bid + ask) / 2
            // A missing open interest counts as zero and therefore fails the minimum below.
            val openInterest = contract.openInterest ?: 0
            // Requiring ask at or above a positive bid keeps mid positive and the spread ratio
            // non-negative.
            if (!bid.isFinite() || !ask.isFinite() || !mid.isFinite() || bid <= 0 || ask < bid || mid <= 0) {
                countLiquidityFailure("invalid_quote")
                return@mapNotNull null
            }
            // The spread is relative to mid: bid 1.00 and ask 1.20 give 0.20 / 1.10, about 0.18,
            // which passes at 0.25 but fails the zero-DTE limit of 0.12.
            if ((ask - bid) / mid > maximumSpread) {
                countLiquidityFailure("wide_spread")
                return@mapNotNull null
            }
            if (openInterest < minimumOpenInterest) {
                countLiquidityFailure("low_contract_open_interest")
                return@mapNotNull null
            }
            // The strike arrives as a string and must parse to a positive finite number.
            val strikePrice = contract.strikePrice.toDoubleOrNull()
            if (strikePrice == null || !strikePrice.isFinite() || strikePrice <= 0) {
                countLiquidityFailure("invalid_contract_strike")
                return@mapNotNull null
            }
            WindowsScannerScore.Row(
                contract.symbol,
                contract.type,
                contract.expirationDate,
                strikePrice,
                bid,
                ask,
                openInterest,
                (snapshot.volume ?: 0L).coerceAtLeast(0L),
                snapshot.delta?.takeIf(Double::isFinite)
            )
        }
        if (rows.isEmpty()) return CandidateOutcome(
            reason = "option_liquidity",
            signalGatePassed = true,
            optionChainChecked = true,
            optionContracts = contracts.size,
            liquidOptionRows = 0,
            liquidityFailures = liquidityFailures
        )

        // For EMA/VWAP scans the signal score is the bias; for long scans it is the trend score;
        // for any other scan both are null.
        val result = WindowsScannerScore.score(
            id,
            rows,
            spot,
            emaBias ?: trend,
            bullish = id == "ema-vwap-call" || id == "long-call",
            bearish = id == "ema-vwap-put" || id == "long-put"
        )
        // pick may still be null if the scorer finds nothing suitable. The caller then rejects the
        // symbol with the default strategy_selection reason.
        return CandidateOutcome(
            pick = result,
            signalGatePassed = true,
            optionChainChecked = true,
            optionContracts = contracts.size,
            liquidOptionRows = rows.size,
            liquidityFailures = liquidityFailures
        )
    }

    /**
     * The daily-bar trend filter returns a score only when direction, momentum and dollar-volume
     * checks all pass, and null otherwise.
     */
    internal suspend fun trendScore(symbol: String, bullish: Boolean = true, stock: Boolean = false): Double? {
        val now = Instant.now()
        // Seventy calendar days is roughly 48 trading days, and at most the last 50 bars are kept.
        val bars = client.getRecentBars(symbol, "1Day", now.minusSeconds(70 * 24 * 60 * 60).toString(), now.toString()).takeLast(50)
        // At least 31 bars are needed because roc20 reads the close 21 bars back and the 30-period
        // EMA needs a reasonable seed.
        if (bars.size < 31) return null
        val closes = bars.map { it.close }
        val price = closes.last()
        val previous = closes[closes.size - 2]
        // A close of 100 twenty bars earlier and a price of 110 give a roc20 of 10%.
        val roc20 = (price / closes[closes.size - 21] - 1) * 100
        val change = (price / previous - 1) * 100
        val ema10 = ema(closes.takeLast(30), 10)
        val ema30 = ema(closes.takeLast(45), 30)
        val filtersPass = if (bullish) {
            // Pullback is the drop from the ten-bar high: a high of 112 and a price of 110 give
            // about 1.79%.
            val pullback = (closes.takeLast(10).max() - price) / closes.takeLast(10).max() * 100
            price > ema10 && ema10 > ema30 && roc20 >= 3 && change > -3 && change <= 6 && pullback <= 3
        } else {
            price < ema10 && ema10 < ema30 && roc20 <= -3 && change < 3 && change >= -6
        }
        // Dollar volume uses only the latest bar, and anything under 20 million fails the filter.
        val dollarVolume = bars.last().volume * price
        if (!filtersPass || dollarVolume < 20_000_000) return null
        // A bullish score is roc20 minus pullback (10 − 1.79 = 8.21), and the stock scan adds
        // log10 of dollar volume (50 million adds about 7.7). A bearish score is −roc20, so roc20
        // of −8 scores 8.
        return if (bullish) (roc20 - ((closes.takeLast(10).max() - price) / closes.takeLast(10).max() * 100)) + if (stock) kotlin.math.log10(dollarVolume) else 0.0 else -roc20
    }

    /**
     * A standard EMA seeded with the first value, using smoothing 2/(period+1), which is about
     * 0.18 for period 10. An empty list throws on first().
     */
    private fun ema(values: List<Double>, period: Int): Double =
        values.drop(1).fold(values.first()) { acc, value -> acc * (1 - 2.0 / (period + 1)) + value * (2.0 / (period + 1)) }

    /**
     * EMA/VWAP scans get guidance naming their specific gates, and all other scans get the generic
     * message.
     */
    private fun noMatchGuidance(): String {
        return if (id == "ema-vwap-call" || id == "ema-vwap-put") {
            "No symbol passed the completed five-minute EMA crossover, fifteen-minute confirmation, VWAP, volume, extension, and liquid-option requirements. This is a valid no-match result; try again after completed market bars or when conditions change."
        } else {
            "No symbol passed every filter. This is a valid no-match result; try again when market conditions change."
        }
    }
}
