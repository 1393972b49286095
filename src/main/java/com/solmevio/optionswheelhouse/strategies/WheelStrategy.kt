/*
 * Runs the wheel against a BrokerClient. scan decides from the share position whether to sell puts
 * or covered calls, picks a contract through select, sizes it, and then either records a proposal
 * or submits a limit order. monitor closes open short options on a profit, stop-loss or time
 * reason, and evaluate previews scan's pick without its guards. Nothing is kept between calls
 * besides the constructor settings, so every call rereads positions from the client. Failures in
 * scan and monitor become an "error" event and a failed result instead of being thrown.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round

/**
 * Sells cash-secured puts until assigned, then covered calls against the 100-share lots, and buys
 * either back at the profit target, the stop or the time exit.
 */
class WheelStrategy(
    private val client: BrokerClient,
    private val requireOrderApproval: Boolean = true,
    private val maxContracts: Int = 1,
) : Strategy {
    override val id = "wheel"
    override val name = "Wheel Strategy"
    override val description = "Cash-secured puts and covered calls with monitored option exits."
    override val parameterDefinitions = WindowsOptionParity.parameterDefinitions(id)

    override suspend fun scan(accountId: String, symbols: List<String>, parameters: Map<String, String>): StrategyResult {
        val events = mutableListOf<StrategyEvent>()
        // Only the first symbol is used, and an empty list fails.
        val symbol = symbols.firstOrNull() ?: return failure(events, null, "No underlying symbol provided.")
        return try {
            val config = WindowsOptionParity.validate(id, parameters)
            val clock = client.getClock()
            if (!clock.isOpen) return done(events, event("market_closed", symbol, "Next open: ${clock.nextOpen}", mapOf("nextOpen" to clock.nextOpen)))
            val positions = client.getPositions()
            // An unfilled entry or exit on the underlying or its options blocks a second order.
            if (client.getOpenOrders().any { o -> o.symbols.any { it == symbol || StrategyExitManager.belongsToUnderlying(it, symbol) } }) return done(events, event("no_trade_guardrail", symbol, "an order on $symbol is still pending"))
            // 100 shares or more (assigned) sell covered calls, one per lot; fewer sell cash-secured puts.
            val shares = positions.firstOrNull { it.symbol == symbol }
            // toInt truncates, so 250 shares give 2 lots and 99 give 0; a missing, unparseable or
            // negative quantity also ends below 1 and sells a put.
            val lots = ((shares?.qty?.toDoubleOrNull() ?: 0.0) / 100.0).toInt()
            val type = if (lots >= 1) "call" else "put"
            // Only a short of the chosen type blocks, so an open short put does not stop covered
            // calls once shares are held.
            if (positions.any { isShort(it, symbol, type) }) return done(events, event("no_trade_guardrail", symbol, "a short $type on $symbol is already open"))
            val (pick, details) = select(symbol, type, config, shares)
            events += event("candidate_search", symbol, null, details + config)
            pick ?: return done(events, event("no_candidate", symbol, "No $type met the DTE, open-interest and spread limits.", details))
            // A cash-secured put reserves the strike for assignment.
            val qty = if (type == "call") minOf(maxContracts, lots) else minOf(maxContracts, floor(client.getAccount().optionsBuyingPower / (pick.strike * 100.0)).toInt())
            if (qty < 1) return done(events, event("insufficient_buying_power", symbol, "Collateral per contract: ${pick.strike * 100.0}"))
            // A sell limit sits below the bid by the offset, rounded to cents.
            val limit = round(pick.bid * (1.0 - config.double("limit_offset_percent") / 100.0) * 100.0) / 100.0
            val kind = if (type == "call") "covered_call" else "cash_secured_put"
            val now = Instant.now().toString()
            val proposal = StrategyProposal(
                UUID.randomUUID().toString(), kind, pick.symbol, qty.toString(), "sell", limit, pick.strike, pick.expiration,
                "Sell ${kind.replace('_', ' ')} on $symbol.", createdAt = now, legs = listOf(StrategyLeg(pick.symbol, "1", "sell", "sell_to_open")), entryIv = pick.iv,
            )
            // Without approval the order goes out at once as a day sell_to_open limit, with a
            // client order id of "wheel-" plus 16 hex characters of a fresh UUID, and the broker's
            // status and order id are kept on the event.
            events += if (requireOrderApproval) StrategyEvent(now, "proposal_created", symbol, proposal = proposal)
            else client.submitOrder(pick.symbol, proposal.qty, "sell", "limit", limit, "day", "wheel-${UUID.randomUUID().toString().replace("-", "").take(16)}", "sell_to_open")
                .let { StrategyEvent(now, "order_submitted", symbol, it.status, it.id, proposal = proposal) }
            StrategyResult("success", events)
        } catch (error: Exception) { failure(events, symbol, error.message ?: error::class.java.simpleName) }
    }

    /**
     * Reads parameters through parameters instead of validate and skips the clock, pending-order,
     * open-short and buying-power checks, so it can name a contract scan would refuse; any
     * exception yields an empty list. The last value is collateral per contract: 0 for a call,
     * strike × 100 for a put.
     */
    override suspend fun evaluate(symbols: List<String>, parameters: Map<String, String>): List<EvaluationResult> {
        return try {
            val symbol = symbols.firstOrNull() ?: return emptyList()
            val shares = client.getPositions().firstOrNull { it.symbol == symbol }
            val call = (shares?.qty?.toDoubleOrNull() ?: 0.0) >= 100.0
            val pick = select(symbol, if (call) "call" else "put", WindowsOptionParity.parameters(id, parameters), shares).first ?: return emptyList()
            listOf(EvaluationResult(symbol, "sell", if (call) "covered_call" else "cash_secured_put", pick.symbol, pick.bid, if (call) 0.0 else pick.strike * 100.0))
        } catch (e: Exception) {
            emptyList()
        }
    }

    override suspend fun monitor(accountId: String, positions: List<BrokerPosition>, parameters: Map<String, String>, history: List<StrategyEvent>): StrategyResult {
        val config = WindowsOptionParity.parameters(id, parameters); val events = mutableListOf<StrategyEvent>()
        return try {
            // Short options, on the "symbol"/"underlying" parameter when one is given.
            val underlying = (config["symbol"] ?: config["underlying"])?.takeIf { it.isNotBlank() }
            val shorts = positions.filter { p -> (p.qty.toDoubleOrNull() ?: 0.0) < 0.0 && (if (underlying == null) OptionUtils.parseOptionSymbol(p.symbol) != null else StrategyExitManager.belongsToUnderlying(p.symbol, underlying)) }
            val snapshots = if (shorts.isEmpty()) emptyMap() else client.getOptionSnapshots(shorts.map { it.symbol })
            for (position in shorts) {
                val profit = LongOptionStrategy.profitPercent(position)
                // A symbol that does not parse throws here through !!, which fails the whole pass.
                val dte = OptionUtils.calculateDte(OptionUtils.parseOptionSymbol(position.symbol)!!.expiration)
                // RiskExitPolicy's profit reason wins first, then the stop, then time: with
                // stop_loss 100 a profit of -120 closes as stop_loss even at 30 DTE, and with
                // exit_dte 5 a position at -10 percent and 4 DTE closes as time_exit.
                val reason = RiskExitPolicy.profitReason(config, profit, position.unrealizedPl)
                    ?: if (profit <= -config.double("stop_loss")) "stop_loss" else if (dte <= config.double("exit_dte")) "time_exit" else null
                val details = mapOf("profitPercent" to profit.toString(), "dte" to dte.toString())
                events += if (reason == null) event("position_monitored", position.symbol, "P/L: ${"%.2f".format(profit)}%, DTE: $dte", details)
                else LongOptionStrategy.exit(client, id, "close_short", requireOrderApproval, position, snapshots, config, reason, details, history)
            }
            StrategyResult("success", events)
        } catch (error: Exception) { failure(events, positions.firstOrNull()?.symbol, error.message ?: error::class.java.simpleName) }
    }

    /**
     * Puts struck below spot, calls at or above both spot and the shares' average cost, each with the
     * delta nearest short_put_delta/short_call_delta (0.3 unless given), in the preset's chain limits.
     */
    private suspend fun select(symbol: String, type: String, config: Map<String, String>, shares: BrokerPosition?): Pair<LongOptionStrategy.Row?, Map<String, String>> {
        val quote = client.getLatestStockQuote(symbol); val spot = (quote.bidPrice + quote.askPrice) / 2.0
        val (rows, details) = LongOptionStrategy.chain(client, symbol, type, spot, config)
        val targetDelta = config["short_${type}_delta"]?.toDoubleOrNull() ?: 0.3
        // With spot 100 and an average cost of 104, a 102 call is skipped and a 105 call
        // qualifies, so an assigned call does not sell shares below that cost.
        val floor = maxOf(spot, shares?.avgEntryPrice?.toDoubleOrNull() ?: spot)
        // With target 0.3, deltas -0.25 and -0.36 score 0.05 and 0.06, so the first wins; rows
        // without a finite delta are scored by their strike distance from spot instead, ties keep
        // the earlier row, and no eligible row gives null.
        val pick = rows.filter { if (type == "put") it.strike < spot else it.strike >= floor }
            .minByOrNull { if (it.delta.isFinite()) abs(abs(it.delta) - targetDelta) else abs(it.strike - spot) }
        return pick to details
    }

    private fun isShort(position: BrokerPosition, underlying: String, type: String) =
        (position.qty.toDoubleOrNull() ?: 0.0) < 0.0 && OptionUtils.parseOptionSymbol(position.symbol)?.let { it.underlying == underlying.uppercase() && it.type == type } == true

    private fun event(name: String, symbol: String?, result: String?, details: Map<String, String> = emptyMap()) =
        StrategyEvent(Instant.now().toString(), name, symbol, result = result, details = details)
    /**
     * done always reports success, because a guard that stops scan is not a failure.
     */
    private fun done(events: List<StrategyEvent>, event: StrategyEvent) = StrategyResult("success", events + event)
    private fun failure(events: MutableList<StrategyEvent>, symbol: String?, message: String): StrategyResult {
        events += StrategyEvent(Instant.now().toString(), "error", symbol, "failed", error = message); return StrategyResult("failed", events, message)
    }
    private fun Map<String, String>.double(key: String) = getValue(key).toDouble()
}
