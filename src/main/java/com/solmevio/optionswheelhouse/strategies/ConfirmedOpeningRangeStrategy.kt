/*
 * Scans the first requested symbol for a confirmed opening-range breakout and, if one holds, hands
 * the trade to a FOLLOW_THE_MONEY MultiLegOptionStrategy. Before any bars are read, a scan stops
 * on three guardrails: a non-paper account, XSP, or an existing option position on the symbol. The
 * signal is then checked against a fresh quote. Monitoring finds the newest submitted entry of
 * this strategy that matches held legs, narrows positions and history to that entry, and delegates
 * to the same kind of multi-leg strategy. Both paths build the delegate from this instance's
 * client and flags.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Confirmed opening-range momentum strategy for paper accounts.
 *
 * The signal is evaluated from recent five-minute and fifteen-minute bars. When it yields a direction, the
 * breakout boundary is rechecked against a fresh stock quote before the directional trade is handed off to the
 * FollowTheMoney option hierarchy. It never trades XSP directly; an XSP symbol is reported as a no-trade
 * proposal because a SPY proxy strategy is expected to handle that instrument.
 */
class ConfirmedOpeningRangeStrategy(
    private val client: BrokerClient,
    private val requireOrderApproval: Boolean = true,
    private val isPaperAccount: Boolean = false,
) : Strategy {
    override val id: String = "confirmed-opening-range-momentum"
    override val name: String = "Confirmed Opening Range Momentum"
    override val description: String =
        "Trade a long option after a fresh completed-bar breakout or retest, trend and flow confirmation."
    /**
     * The same id is passed to WindowsOptionParity.validate in scan, so the definitions and the
     * validated config share one key.
     */
    override val parameterDefinitions: List<ParameterDefinition> =
        WindowsOptionParity.parameterDefinitions(id)

    override suspend fun scan(
        accountId: String,
        symbols: List<String>,
        parameters: Map<String, String>,
    ): StrategyResult {
        // Only the first symbol is scanned and the rest are ignored. An empty list fails before
        // the paper check.
        val symbol = symbols.firstOrNull() ?: return StrategyResult(
            status = "failed", events = emptyList(), error = "No symbol provided.",
        )
        // This check runs before any broker call, so a live account never reaches positions, bars
        // or quotes.
        if (!isPaperAccount) {
            val reason = "Confirmed Opening Range Momentum requires an Alpaca paper account."
            return StrategyResult(
                "failed",
                listOf(StrategyEvent(Instant.now().toString(), "paper_only_guardrail", symbol, "failed", null, reason)),
                reason,
            )
        }
        // The match ignores case, so "xsp" is also refused. The result is a "success" no-trade,
        // not a failure.
        if (symbol.uppercase() == "XSP") return noTrade(symbol, "xsp_requires_spy_proxy_strategy")
        return try {
            // Any exception from validation, broker calls or the delegate scan is caught below and
            // returned as a "failed" result carrying the exception message.
            val config = WindowsOptionParity.validate(id, parameters)
            val positions = client.getPositions()
            // Any held option whose parsed underlying equals the symbol exactly blocks a new
            // entry. Symbols that parse to null never match.
            if (positions.any { OptionUtils.parseOptionSymbol(it.symbol)?.underlying == symbol }) {
                return noTrade(symbol, "option_position_exists")
            }
            val now = Instant.now()
            // Both bar requests use the same start and end, so the five- and fifteen-minute series
            // cover one identical window.
            val start = now.minus(8, ChronoUnit.DAYS).toString()
            val fiveMinuteBars = client.getRecentBars(symbol, "5Min", start, now.toString())
            val fifteenMinuteBars = client.getRecentBars(symbol, "15Min", start, now.toString())
            // A missing or unparseable value falls back to the default. For example, "abc" gives a
            // 0.05 buffer and "2.0" gives 2.0.
            val breakoutBufferPercent = config["breakout_buffer_percent"]?.toDoubleOrNull() ?: 0.05
            val breakoutVolumeRatio = config["minimum_breakout_volume_ratio"]?.toDoubleOrNull() ?: 1.2
            val relativeVolume = config["minimum_relative_volume"]?.toDoubleOrNull() ?: 1.1
            val maxVwapExtension = config["max_vwap_extension_percent"]?.toDoubleOrNull() ?: 2.5
            val maxOpeningRangeExtension = config["max_opening_range_extension_ranges"]?.toDoubleOrNull() ?: 1.5
            val confirmationBars = config["signal_confirmation_bars"]?.toIntOrNull() ?: 3
            val signal = ConfirmedOpeningRangeSignal.evaluate(
                fiveMinuteBars = fiveMinuteBars,
                fifteenMinuteBars = fifteenMinuteBars,
                now = now,
                config = ConfirmedOpeningRangeSignal.Config(
                    breakoutBufferPercent = breakoutBufferPercent,
                    minimumBreakoutVolumeRatio = breakoutVolumeRatio,
                    minimumRelativeVolume = relativeVolume,
                    maxVwapExtensionPercent = maxVwapExtension,
                    maxOpeningRangeExtensionRanges = maxOpeningRangeExtension,
                    signalConfirmationBars = confirmationBars,
                ),
            )
            if (signal.direction == null) return noTrade(symbol, signal.reason)
            val quote = client.getLatestStockQuote(symbol)
            // With both sides positive, the price is the midpoint: bid 100.00 and ask 100.10 give
            // 100.05. With one side zero, the other side is used. With both zero, the price is
            // 0.0.
            val price = if (quote.bidPrice > 0.0 && quote.askPrice > 0.0) {
                (quote.bidPrice + quote.askPrice) / 2.0
            } else maxOf(quote.bidPrice, quote.askPrice)
            // Even with a direction, a null boundary ends the scan as a no-trade.
            val boundary = signal.breakoutBoundary
                ?: return noTrade(symbol, "breakout_boundary_unavailable")
            // Only a call at or below the boundary, or a put at or above it or with no quoted
            // price, is rejected.
            val stillConfirmed = when (signal.direction) {
                "call" -> price > boundary
                "put" -> price > 0.0 && price < boundary
                else -> true
            }
            if (!stillConfirmed) return noTrade(symbol, "fresh_quote_no_longer_confirms_breakout")

            // strategyId is this strategy's id, which is the value monitor compares with
            // proposal.kind when attributing entries.
            val delegate = MultiLegOptionStrategy(
                client = client,
                structure = MultiLegOptionStrategy.Structure.FOLLOW_THE_MONEY,
                requireOrderApproval = requireOrderApproval,
                isPaperAccount = isPaperAccount,
                strategyId = id,
            )
            // The delegate receives the validated config, not the raw parameters.
            val result = delegate.scan(accountId, listOf(symbol), config)
            // The signal event is placed ahead of the delegate's own events. A null completedAt is
            // recorded as an empty string.
            result.copy(
                events = listOf(
                    StrategyEvent(
                        now.toString(),
                        "confirmed_opening_range_signal",
                        symbol,
                        result = signal.reason,
                        details = mapOf("direction" to signal.direction, "completedAt" to (signal.completedAt ?: "")),
                    ),
                ) + result.events,
            )
        } catch (error: Exception) {
            StrategyResult(
                "failed",
                listOf(StrategyEvent(Instant.now().toString(), "error", symbol, "failed", error = error.message)),
                error.message,
            )
        }
    }

    /**
     * This always returns an empty list, whatever the symbols or parameters.
     */
    override suspend fun evaluate(symbols: List<String>, parameters: Map<String, String>) = emptyList<EvaluationResult>()

    override suspend fun monitor(
        accountId: String,
        positions: List<BrokerPosition>,
        parameters: Map<String, String>,
        history: List<StrategyEvent>,
    ): StrategyResult {
        if (!isPaperAccount) {
            val reason = "Confirmed Opening Range Momentum requires an Alpaca paper account."
            return StrategyResult(
                "failed",
                listOf(StrategyEvent(Instant.now().toString(), "paper_only_guardrail", null, "failed", null, reason)),
                reason,
            )
        }
        // Searching the reversed list picks the last matching event in history. An event matches
        // if it is an order_submitted event of this kind and at least one of its legs equals a
        // held position symbol.
        val entryEvent = history.asReversed().firstOrNull { event ->
            event.event == "order_submitted" &&
                event.proposal?.kind == id &&
                event.proposal.legs.orEmpty().any { leg ->
                    positions.any { position -> position.symbol == leg.symbol }
                }
        }
        // When no entry matches, the monitor stops with a failed attribution result and does not
        // delegate.
        val entryProposal = entryEvent?.proposal ?: run {
            val reason = "No confirmed opening range entry record attributes this position."
            return StrategyResult(
                "failed",
                listOf(StrategyEvent(Instant.now().toString(), "monitor_attribution_missing", null, "failed", null, reason)),
                reason,
            )
        }
        val recordedSymbols = entryProposal.legs.orEmpty().map { it.symbol }.toSet()
        // Only positions whose symbols appear among the recorded legs are passed on. Other held
        // positions are left to other strategies.
        val owned = positions.filter { it.symbol in recordedSymbols }
        if (owned.isEmpty()) {
            val reason = "Recorded entry legs do not match the open position."
            return StrategyResult(
                "failed",
                listOf(StrategyEvent(Instant.now().toString(), "monitor_attribution_missing", null, "failed", null, reason)),
                reason,
            )
        }
        // The comparison is by reference, so only the chosen entry keeps its proposal. For
        // example, with two submitted orders of this kind, the older one's proposal becomes null,
        // so the delegate sees just one entry.
        val attributedHistory = history.map { event ->
            if (event !== entryEvent && event.proposal?.kind == id) event.copy(proposal = null) else event
        }
        // A new delegate is built on each call and receives the raw parameters, not a validated
        // config.
        return MultiLegOptionStrategy(
            client = client,
            structure = MultiLegOptionStrategy.Structure.FOLLOW_THE_MONEY,
            requireOrderApproval = requireOrderApproval,
            isPaperAccount = isPaperAccount,
            strategyId = id,
        ).monitor(accountId, owned, parameters, attributedHistory)
    }

    /**
     * A no-trade counts as "success". The reason is recorded as the result of a no_trade_guardrail
     * event.
     */
    private fun noTrade(symbol: String, reason: String): StrategyResult = StrategyResult(
        "success",
        listOf(StrategyEvent(Instant.now().toString(), "no_trade_guardrail", symbol, result = reason)),
    )
}
