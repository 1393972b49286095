/*
 * Runs a fade options strategy that only works on paper accounts. `scan` pulls 45 days of
 * 30-minute bars for the first symbol, builds 4-hour bars from them and asks FadeSignal whether to
 * trade; on a trade signal it hands order placement to a LongOptionStrategy in the signal's
 * direction, with a fixed delta band. `monitor` finds the held positions whose buy orders this
 * strategy submitted and hands each one to a LongOptionStrategy, then merges their statuses and
 * errors. Guard outcomes come back as successful no-trade results; a non-paper account or an
 * unattributed position comes back as a failure.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.temporal.ChronoUnit

class FadeStrategy(
    private val client: BrokerClient,
    private val requireOrderApproval: Boolean = true,
    private val maxContracts: Int = 1,
    private val isPaperAccount: Boolean = false
) : Strategy {
    /**
     * Monitor matches this id against proposal kinds in history, and every delegate also receives
     * it, so changing it would stop monitor from attributing positions opened under the old value.
     */
    override val id = "fade-4h-30m"
    override val name = "Fade the 4-Hour / 30-Minute Move"
    override val description = "Trade a long option only after a completed 4-hour stretch and 30-minute failure."
    override val parameterDefinitions = WindowsOptionParity.parameterDefinitions(id)
    /**
     * Returns nothing; this strategy acts only through scan and monitor.
     */
    override suspend fun evaluate(symbols: List<String>, parameters: Map<String,String>) = emptyList<EvaluationResult>()
    override suspend fun monitor(accountId:String, positions:List<BrokerPosition>, parameters:Map<String,String>, history:List<StrategyEvent>): StrategyResult {
        if(!isPaperAccount) return paperOnly()
        // Only manage positions whose buy orders were submitted by this strategy.
        val ownedSymbols = history
            .filter { it.event == "order_submitted" }
            .mapNotNull { it.proposal }
            .filter { it.kind == id && it.side == "buy" }
            .map { it.symbol }
            .toSet()
        // When some positions are owned, the unowned ones are skipped silently rather than failing
        // the run.
        val owned = positions.filter { it.symbol in ownedSymbols }
        // Held positions with no matching buy record make the run fail instead of succeeding
        // quietly. With nothing held there is nothing to attribute.
        if (owned.isEmpty() && positions.isNotEmpty()) return StrategyResult(
            "failed",
            listOf(StrategyEvent(Instant.now().toString(), "monitor_attribution_missing", status = "failed", result = "No fade entry record attributes this option position.")),
            "No fade entry record attributes this option position."
        )
        val results = owned.map { position ->
            val option = OptionUtils.parseOptionSymbol(position.symbol)
            // If the symbol does not parse, the option is null, so the kind falls back to PUT and
            // the underlying passed on is an empty string.
            val kind = if (option?.type == "call") LongOptionStrategy.Kind.CALL else LongOptionStrategy.Kind.PUT
            LongOptionStrategy(client, kind, requireOrderApproval, maxContracts, id)
                .monitor(accountId, listOf(position), parameters + ("symbol" to (option?.underlying ?: "")), history)
        }
        // A single failed delegate fails the whole run. The error stays null when no delegate
        // reported one, and an account with no positions at all yields success with no events.
        val status = if (results.any { it.status == "failed" }) "failed" else "success"
        val error = results.mapNotNull { it.error }.joinToString("; ").takeIf { it.isNotBlank() }
        return StrategyResult(status, results.flatMap { it.events }, error)
    }
    override suspend fun scan(accountId: String, symbols: List<String>, parameters: Map<String, String>): StrategyResult {
        // Only the first symbol is scanned. An empty list fails before the paper-account check
        // runs.
        val symbol = symbols.firstOrNull() ?: return StrategyResult("failed", emptyList(), "No symbol provided.")
        if (!isPaperAccount) return paperOnly()

        return try {
            val config = WindowsOptionParity.validate(id, parameters)
            val positions = client.getPositions()
            // Any option already held on this underlying blocks a new entry, whichever strategy
            // opened it.
            if (positions.any { OptionUtils.parseOptionSymbol(it.symbol)?.underlying == symbol }) return noTrade(symbol, "option_position_exists")
            val end = Instant.now()
            val start = end.minus(45, ChronoUnit.DAYS)
            val thirty = client.getRecentBars(symbol, "30Min", start.toString(), end.toString())
            val fourHour = FadeSignal.aggregateFourHourBars(thirty)
            // Each default applies when its key is missing or does not parse, for example a
            // lookback of "abc" becomes 20.
            val signal = FadeSignal.evaluate(fourHour, thirty, end, FadeSignal.Config(
                config["stretch_lookback_bars"]?.toIntOrNull() ?: 20,
                config["minimum_stretch_z_score"]?.toDoubleOrNull() ?: 2.0,
                config["confirmation_lookback_bars"]?.toIntOrNull() ?: 6,
                config["minimum_reclaim_percent"]?.toDoubleOrNull() ?: 15.0,
                config["max_signal_age_minutes"]?.toDoubleOrNull() ?: 45.0
            ))
            if (signal.decision != "trade") return noTrade(symbol, signal.reason, signal)

            val delegate = LongOptionStrategy(
                client,
                if (signal.direction == "call") LongOptionStrategy.Kind.CALL else LongOptionStrategy.Kind.PUT,
                requireOrderApproval,
                maxContracts,
                id
            )
            // Map plus lets the right-hand entries win, so these delta bounds override any
            // min_delta or max_delta in the config.
            val optionParameters = config + mapOf(
                "min_delta" to "0.45",
                "max_delta" to "0.75"
            )
            val submission = delegate.scan(accountId, listOf(symbol), optionParameters)
            // The fade_signal event goes ahead of the delegate's events. Null direction, z-score
            // or age fields are recorded as empty strings.
            submission.copy(events = listOf(StrategyEvent(end.toString(), "fade_signal", symbol, result = signal.reason,
                details = mapOf(
                    "direction" to signal.direction.orEmpty(),
                    "zScore" to signal.zScore?.toString().orEmpty(),
                    "signalAgeMinutes" to signal.signalAgeMinutes?.toString().orEmpty()
                ))) + submission.events)
        } catch (error: Exception) {
            // Failures in validation, data fetches or the delegate all become a failed result that
            // carries the exception message.
            StrategyResult("failed", listOf(StrategyEvent(Instant.now().toString(), "error", symbol, "failed", error = error.message)), error.message)
        }
    }

    /**
     * Reports success, so a guardrail stop is not counted as a failed run.
     */
    private fun noTrade(symbol: String, reason: String?, signal: FadeSignal.Result? = null) =
        StrategyResult("success", listOf(StrategyEvent(Instant.now().toString(), "no_trade_guardrail", symbol, result = reason, details = mapOf("zScore" to signal?.zScore?.toString().orEmpty()))))

    private fun paperOnly() = StrategyResult(
        "failed",
        listOf(StrategyEvent(Instant.now().toString(), "paper_only_guardrail", status = "failed", result = "The fade strategy requires an Alpaca paper account.")),
        "The fade strategy requires an Alpaca paper account."
    )
}
