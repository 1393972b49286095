/*
 * Trades one long call or put on a single underlying. scan passes the clock, existing positions
 * and open orders, and, under its own id, the trend rule. It then uses chain to gather liquid
 * contracts at the expiration nearest target_dte, picks one by delta or by strike and debit, and
 * sizes it from capital. Finally it records a proposal or submits a day limit buy. monitor walks
 * held long options of this kind, tracks profit against a peak carried in history, and picks an
 * exit reason, which exit turns into a proposal or an order once RiskExitPolicy confirms it.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round

/**
 * Buys one liquid call or put, then sells it to close at the profit target, the stop, the trailing
 * stop or the time exit. FadeStrategy delegates to it under its own id with its own signal.
 */
class LongOptionStrategy(
    private val client: BrokerClient,
    private val kind: Kind,
    private val requireOrderApproval: Boolean = true,
    private val maxContracts: Int = 1,
    strategyId: String = kind.id,
) : Strategy {
    /**
     * id is the default strategy id, and type is the option type passed to getOptionContracts and
     * compared with parsed position symbols.
     */
    enum class Kind(val id: String, val type: String) { CALL("long-call", "call"), PUT("long-put", "put") }

    /**
     * When strategyId differs from kind.id, scan skips the trend check, but contract type and
     * exits still follow kind.
     */
    override val id = strategyId
    /**
     * Name and description come from the registry entry for id, falling back to the id itself and
     * to empty text.
     */
    override val name = StrategyRegistry.getById(id)?.name ?: id
    override val description = StrategyRegistry.getById(id)?.description.orEmpty()
    override val parameterDefinitions = WindowsOptionParity.parameterDefinitions(id)

    /**
     * Every no-trade outcome ends as success with one explaining event; failed is returned only
     * for an empty symbol list or a thrown exception.
     */
    override suspend fun scan(accountId: String, symbols: List<String>, parameters: Map<String, String>): StrategyResult {
        val events = mutableListOf<StrategyEvent>()
        // Only the first symbol is used, and an empty list fails.
        val symbol = symbols.firstOrNull() ?: return failure(events, null, "No underlying symbol provided.")
        return try {
            // Any exception from here on, including a bad parameter, is caught at the end and
            // turned into a failed result.
            val config = WindowsOptionParity.validate(id, parameters)
            val clock = client.getClock()
            // A closed market ends the scan as success and records the next open time, so it is
            // not treated as an error.
            if (!clock.isOpen) return done(events, event("market_closed", symbol, "Next open: ${clock.nextOpen}", mapOf("nextOpen" to clock.nextOpen)))
            // Any option on the underlying or any open order touching it blocks a new entry.
            if (client.getPositions().any { StrategyExitManager.belongsToUnderlying(it.symbol, symbol) }) return done(events, event("no_trade_guardrail", symbol, "an option position on $symbol is already open"))
            // An order blocks entry when any of its symbols is the underlying itself or one of its
            // options.
            if (client.getOpenOrders().any { o -> o.symbols.any { it == symbol || StrategyExitManager.belongsToUnderlying(it, symbol) } }) return done(events, event("no_trade_guardrail", symbol, "an order on $symbol is still pending"))
            // The scanners' long-call/long-put trend rule; a delegating strategy (fade) brings its own signal.
            if (id == kind.id && GenericStrategyScanner(client, id, name, description).trendScore(symbol, bullish = kind == Kind.CALL) == null) {
                return done(events, event("no_trade_guardrail", symbol, "$symbol is not in a confirmed ${if (kind == Kind.CALL) "uptrend" else "downtrend"}"))
            }
            // Spot is the quote midpoint, so bid 99.90 and ask 100.10 give 100.00; chain then
            // searches strikes from 50 to 150.
            val quote = client.getLatestStockQuote(symbol); val spot = (quote.bidPrice + quote.askPrice) / 2.0
            val (rows, details) = chain(client, symbol, kind.type, spot, config)
            events += event("candidate_search", symbol, null, details + config)
            // double uses getValue, so these keys must be present in config or the scan throws and
            // fails.
            val offset = config.double("limit_offset_percent"); val maxDebit = config.double("max_debit")
            val targetDelta = config.double("target_delta")
            // The delta bounds are optional and apply to absolute delta, so a put at -0.40 passes
            // a 0.30 to 0.50 band.
            val minDelta = config["min_delta"]?.toDoubleOrNull(); val maxDelta = config["max_delta"]?.toDoubleOrNull()
            // Target delta 0 is Any Delta: calls minimise strike plus entry debit, puts maximise strike minus it.
            // A missing delta fails any delta bound and otherwise scores by distance from spot.
            val pick = rows.filter { it.ask <= maxDebit && (minDelta == null || abs(it.delta) >= minDelta) && (maxDelta == null || abs(it.delta) <= maxDelta) }
                .minByOrNull { row ->
                    val debit = row.ask * (1.0 + offset / 100.0)
                    // The lowest score wins. With target 0.40, deltas 0.35 and 0.48 score 0.05 and
                    // 0.08, so 0.35 is chosen. With Any Delta, a call at strike 100 with debit
                    // 2.10 scores 102.10 and beats strike 98 with debit 4.50, which scores 102.50.
                    when {
                        targetDelta != 0.0 -> if (row.delta.isFinite()) abs(abs(row.delta) - targetDelta) else abs(row.strike - spot)
                        kind == Kind.CALL -> row.strike + debit
                        else -> -(row.strike - debit)
                    }
                } ?: return done(events, event("no_candidate", symbol, "No ${kind.type} met the DTE, delta, debit, open-interest and spread rules.", details))
            // A buy limit sits above the ask by the offset, capped at max_debit and rounded to cents.
            val limit = round(minOf(pick.ask * (1.0 + offset / 100.0), maxDebit) * 100.0) / 100.0
            val account = client.getAccount()
            // With equity 50,000 and max_capital_percent 10, capital is capped at 5,000 even when
            // buying power is higher.
            val capital = minOf(account.optionsBuyingPower, account.equity * config.double("max_capital_percent") / 100.0)
            // Contracts are the least of the constructor cap, max_contracts and what capital
            // covers at 100 shares each; 5,000 / 210 floors to 23, so a maxContracts of 1 yields
            // 1.
            val qty = minOf(maxContracts, config.double("max_contracts").toInt(), floor(capital / (limit * 100.0)).toInt())
            // Capital below one contract's cost ends the scan as success with this event, and no
            // order is placed.
            if (qty < 1) return done(events, event("insufficient_buying_power", symbol, "Cost per contract: ${limit * 100.0}, capital cap: $capital"))
            val now = Instant.now().toString()
            val proposal = StrategyProposal(
                UUID.randomUUID().toString(), id, pick.symbol, qty.toString(), "buy", limit, pick.strike, pick.expiration,
                "Buy ${kind.type} on $symbol.", createdAt = now, legs = listOf(StrategyLeg(pick.symbol, "1", "buy", "buy_to_open")),
                direction = kind.type, entryIv = pick.iv,
            )
            // Under approval nothing is sent. Otherwise a day limit buy_to_open goes out with a
            // client order id made of the first eight id characters, a dash and sixteen hex
            // characters from a fresh UUID.
            events += if (requireOrderApproval) StrategyEvent(now, "proposal_created", symbol, proposal = proposal)
            else client.submitOrder(pick.symbol, proposal.qty, "buy", "limit", limit, "day", "${id.take(8)}-${UUID.randomUUID().toString().replace("-", "").take(16)}", "buy_to_open")
                .let { StrategyEvent(now, "order_submitted", symbol, it.status, it.id, proposal = proposal) }
            StrategyResult("success", events)
        } catch (error: Exception) { failure(events, symbol, error.message ?: error::class.java.simpleName) }
    }

    /**
     * Returns no evaluations for any input.
     */
    override suspend fun evaluate(symbols: List<String>, parameters: Map<String, String>) = emptyList<EvaluationResult>()

    /**
     * Positions come from the caller, and each matching holding gets exactly one event per run;
     * parameters are read without the validation that scan applies.
     */
    override suspend fun monitor(accountId: String, positions: List<BrokerPosition>, parameters: Map<String, String>, history: List<StrategyEvent>): StrategyResult {
        val config = WindowsOptionParity.parameters(id, parameters); val events = mutableListOf<StrategyEvent>()
        return try {
            // Long options of this kind, on the "symbol"/"underlying" parameter when one is given.
            val underlying = (config["symbol"] ?: config["underlying"])?.takeIf { it.isNotBlank() }?.uppercase()
            // Only positions with positive qty whose symbol parses as an option of this kind
            // qualify; a symbol that does not parse is skipped.
            val held = positions.filter { p ->
                (p.qty.toDoubleOrNull() ?: 0.0) > 0.0 &&
                    OptionUtils.parseOptionSymbol(p.symbol)?.let { it.type == kind.type && (underlying == null || it.underlying == underlying) } == true
            }
            // Snapshots are fetched in one call for all held symbols, and only when something is
            // held.
            val snapshots = if (held.isEmpty()) emptyMap() else client.getOptionSnapshots(held.map { it.symbol })
            for (position in held) {
                // Because the current profit is one of the inputs to peak, peak is never below
                // profit, and the trail's drop is never negative.
                val profit = profitPercent(position)
                // The peak profit is the monitor's persisted peak or the one in this symbol's earlier monitor events.
                val peak = listOfNotNull(
                    profit, config["monitor_peak_profit_percent"]?.toDoubleOrNull(),
                    history.asReversed().firstNotNullOfOrNull { e -> e.details["peakProfitPercent"]?.takeIf { e.symbol == position.symbol }?.toDoubleOrNull() },
                ).max()
                // With peak 50% and profit 20%, the value fell from 150 to 120 of cost: (50 − 20)
                // / 150 × 100 = 20, so a trail of 20 fires.
                val trail = config.double("trailing_stop_percent")
                // Zero disables the trail. It arms once the peak profit reaches the activation percent (0 unless
                // given) and fires when the option's value has fallen trail percent from its peak.
                val trailing = trail > 0.0 && peak >= (config["trailing_activation_profit_percent"]?.toDoubleOrNull() ?: 0.0) &&
                    (peak - profit) / (100.0 + peak) * 100.0 >= trail
                // The !! holds because the filter above kept only symbols that parse as options.
                val dte = OptionUtils.calculateDte(OptionUtils.parseOptionSymbol(position.symbol)!!.expiration)
                // A profit reason from RiskExitPolicy comes first. Next is stop_loss, when profit
                // is at or below minus stop_loss (for example, −50 with stop_loss 50). Then comes
                // the trailing stop, and finally time_exit once DTE is at or below exit_dte.
                val reason = RiskExitPolicy.profitReason(config, profit, position.unrealizedPl)
                    ?: if (profit <= -config.double("stop_loss")) "stop_loss"
                    else if (trailing) "trailing_stop"
                    else if (dte <= config.double("exit_dte")) "time_exit" else null
                // The peakProfitPercent recorded here is the value later monitor runs read back
                // from history as the peak.
                val details = mapOf("profitPercent" to profit.toString(), "peakProfitPercent" to peak.toString(), "dte" to dte.toString())
                events += if (reason == null) event("position_monitored", position.symbol, "P/L: ${"%.2f".format(profit)}%, peak: ${"%.2f".format(peak)}%, DTE: $dte", details)
                else exit(client, id, "${id}_exit", requireOrderApproval, position, snapshots, config, reason, details, history)
            }
            StrategyResult("success", events)
        } catch (error: Exception) { failure(events, positions.firstOrNull()?.symbol, error.message ?: error::class.java.simpleName) }
    }

    /**
     * Each event is stamped with the instant it is built.
     */
    private fun event(name: String, symbol: String?, result: String?, details: Map<String, String> = emptyMap()) =
        StrategyEvent(Instant.now().toString(), name, symbol, result = result, details = details)
    /**
     * A no-trade outcome still counts as success; the events gathered so far come before the final
     * one.
     */
    private fun done(events: List<StrategyEvent>, event: StrategyEvent) = StrategyResult("success", events + event)
    /**
     * Appends an error event and returns failed with the same message.
     */
    private fun failure(events: MutableList<StrategyEvent>, symbol: String?, message: String): StrategyResult {
        events += StrategyEvent(Instant.now().toString(), "error", symbol, "failed", error = message); return StrategyResult("failed", events, message)
    }
    /**
     * Throws NoSuchElementException when the key is absent and NumberFormatException when the
     * value is not numeric.
     */
    private fun Map<String, String>.double(key: String) = getValue(key).toDouble()

    /** A quoted contract that passed the open-interest and entry-spread limits; a missing delta is NaN. */
    internal data class Row(val symbol: String, val strike: Double, val expiration: String, val bid: Double, val ask: Double, val delta: Double, val iv: Double)

    /** Single-option helpers shared with WheelStrategy. */
    internal companion object {
        /**
         * Contracts of [type] struck within 50%–150% of spot in the min_dte..max_dte window that pass
         * min_open_interest and the entry spread band, at the expiration nearest target_dte, with the
         * search details candidate_search records.
         */
        suspend fun chain(client: BrokerClient, underlying: String, type: String, spot: Double, config: Map<String, String>): Pair<List<Row>, Map<String, String>> {
            val contracts = client.getOptionContracts(underlying, type, spot * 0.5, spot * 1.5, config.getValue("min_dte").toDouble().toInt(), config.getValue("max_dte").toDouble().toInt())
            // The snapshot call is skipped when no contracts come back.
            val snapshots = if (contracts.isEmpty()) emptyMap() else client.getOptionSnapshots(contracts.map { it.symbol })
            val minimumOpenInterest = config["min_open_interest"]?.toDoubleOrNull() ?: 0.0
            // Contracts without a snapshot or a latest quote are dropped. Open interest is taken
            // from the contract, then from the snapshot, then as 0, so with a positive minimum a
            // contract lacking both is dropped.
            val quoted = contracts.mapNotNull { c ->
                val snapshot = snapshots[c.symbol] ?: return@mapNotNull null
                val quote = snapshot.latestQuote ?: return@mapNotNull null
                if ((c.openInterest ?: snapshot.openInterest ?: 0) < minimumOpenInterest) return@mapNotNull null
                // An unparsable strike becomes 0.0, and a missing IV becomes 0.0.
                Row(c.symbol, c.strikePrice.toDoubleOrNull() ?: 0.0, c.expirationDate, quote.bidPrice, quote.askPrice, snapshot.delta ?: Double.NaN, snapshot.iv ?: 0.0)
            }
            val rows = quoted.filter { WindowsOptionParity.entrySpreadAllowed(it.bid, it.ask, config) }
            val targetDte = config["target_dte"]?.toDoubleOrNull() ?: 30.0
            // The expiration closest to target_dte wins, so target 30 picks 28 DTE over 35, and a
            // tie keeps the first one seen. With no rows, expiration is null and the returned list
            // is empty.
            val expiration = rows.map { it.expiration }.distinct().minByOrNull { abs(OptionUtils.calculateDte(it) - targetDte) }
            // Spread counts are taken from quoted, before the spread filter, so the details show
            // how many rows were rejected as too narrow or too wide.
            val spreads = quoted.map { WindowsOptionParity.spreadPercent(it.bid, it.ask) }
            // These defaults of 0 and 100 only feed the details; the actual filtering was done by
            // entrySpreadAllowed.
            val minimum = config["min_bid_ask_percent"] ?: "0"; val maximum = config["max_bid_ask_percent"] ?: "100"
            return rows.filter { it.expiration == expiration } to mapOf(
                "spot" to spot.toString(),
                "contractCount" to contracts.size.toString(),
                "eligibleQuoteCount" to rows.size.toString(),
                "narrowSpreadCount" to spreads.count { it < minimum.toDouble() }.toString(),
                "wideSpreadCount" to spreads.count { it > maximum.toDouble() }.toString(),
                "minBidAskPercent" to minimum,
                "maxBidAskPercent" to maximum,
                "expiration" to expiration.orEmpty(),
            )
        }

        /** Unrealized P/L as a percent of the absolute cost basis, or the broker's percent when there is no basis. */
        fun profitPercent(position: BrokerPosition): Double =
            if (position.costBasis != 0.0) position.unrealizedPl / abs(position.costBasis) * 100.0 else position.unrealizedPlpc * 100.0

        /**
         * Closes one single-option position for [reason] once RiskExitPolicy confirms it and its quote is
         * usable: a proposal when approval is required, else a limit order at the midpoint moved by
         * limit_offset_percent.
         */
        suspend fun exit(
            client: BrokerClient,
            strategyId: String,
            exitKind: String,
            requireApproval: Boolean,
            position: BrokerPosition,
            snapshots: Map<String, OptionSnapshot>,
            config: Map<String, String>,
            reason: String,
            details: Map<String, String>,
            history: List<StrategyEvent>,
        ): StrategyEvent {
            val now = Instant.now().toString()
            val reasonDetails = details + ("reason" to reason)
            // Until RiskExitPolicy confirms the reason against history, only a risk_exit_pending
            // event is returned and no order goes out.
            if (!RiskExitPolicy.confirmed(reason, position.symbol, history)) {
                return StrategyEvent(now, "risk_exit_pending", position.symbol, result = "Waiting for a consecutive confirmation.", details = reasonDetails)
            }
            // A missing max_bid_ask_percent falls back to 25 here, unlike the 100 shown in chain's
            // details.
            if (!RiskExitPolicy.quoteIsUsable(snapshots[position.symbol]?.latestQuote, config["max_bid_ask_percent"]?.toDoubleOrNull() ?: 25.0)) {
                return StrategyEvent(now, "exit_waiting", position.symbol, result = "The exit quote is missing or too wide.", details = reasonDetails)
            }
            // The opening side is rebuilt from the sign of qty so buildExitPlan can work out the
            // closing side; a zero or unparsable qty counts as a sell.
            val openSide = if ((position.qty.toDoubleOrNull() ?: 0.0) > 0.0) "buy" else "sell"
            val plan = StrategyExitManager.buildExitPlan(
                listOf(StrategyLeg(position.symbol, "1", openSide, "${openSide}_to_open")), listOf(position), snapshots,
                config["limit_offset_percent"]?.toDoubleOrNull() ?: 0.0,
            ) ?: return StrategyEvent(now, "exit_waiting", position.symbol, result = "Could not price the exit.", details = reasonDetails)
            // single() holds because the plan is built from one leg, and it throws if the plan
            // ever has a different count.
            val leg = plan.legs.single()
            val proposal = StrategyProposal(
                UUID.randomUUID().toString(), exitKind, position.symbol, plan.quantity.toString(), leg.side, plan.limitPrice,
                reason = "Exit triggered by $reason.", createdAt = now, legs = listOf(StrategyLeg(leg.symbol, leg.ratioQty, leg.side, leg.positionIntent)),
            )
            // When approval is required, the proposal is returned and no order is sent.
            if (requireApproval) return StrategyEvent(now, "exit_proposal_created", position.symbol, proposal = proposal, details = reasonDetails)
            // The exit goes out as a day limit order at the plan's price, with the leg's side and
            // position intent.
            val order = client.submitOrder(position.symbol, proposal.qty, leg.side, "limit", plan.limitPrice, "day", StrategyExitManager.exitClientOrderId(strategyId), leg.positionIntent)
            return StrategyEvent(now, "exit_order_submitted", position.symbol, order.status, order.id, proposal = proposal, details = reasonDetails)
        }
    }
}
