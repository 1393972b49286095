/*
 * Decides whether to buy shares of one rising symbol and, once they are held, whether to sell
 * them. scan checks the market clock, existing positions and open orders, then reads up to 90 days
 * of daily bars. It derives two EMAs, momentum, the one-day move, the pullback and dollar volume,
 * and requires every guardrail to pass before sizing a limit buy. monitor picks an exit reason for
 * each stock position and must find it confirmed in history before selling. Depending on
 * requireOrderApproval, both paths either emit a proposal event or submit the order directly.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor

class TrendStockStrategy(private val client: BrokerClient, private val requireOrderApproval: Boolean = true) : Strategy {
  override val id = "trend-stock"
  override val name = "Buy Rising Symbols, Monitor, Then Sell"
  override val description = "Buy shares only after a sustained uptrend passes momentum and reversal guardrails, then monitor and sell at the configured exit."
  override val parameterDefinitions = WindowsOptionParity.parameterDefinitions(id)

  override suspend fun scan(accountId: String, symbols: List<String>, parameters: Map<String, String>): StrategyResult {
    val events = mutableListOf<StrategyEvent>()
    // Only the first symbol is used; an empty list fails with a null symbol before any broker
    // call.
    val underlying = symbols.firstOrNull() ?: return failure(events, null, "No underlying symbol provided.")
    try {
      val config = WindowsOptionParity.validate(id, parameters)
      val account = client.getAccount(); val clock = client.getClock()
      // A closed market returns success with only the next-open time, so no quote, bar or order
      // calls happen.
      if (!clock.isOpen) return StrategyResult("success", listOf(event("market_closed", underlying, mapOf("nextOpen" to clock.nextOpen))))
      val positions = client.getPositions()
      // A held position switches to exit handling, limited to that symbol's positions.
      if (positions.any { it.symbol == underlying }) return monitor(accountId, positions.filter { it.symbol == underlying }, config)
      // Any open order naming the symbol blocks a second entry.
      if (client.getOpenOrders().any { underlying in it.symbols }) return StrategyResult("success", listOf(event("entry_order_pending", underlying, emptyMap())))
      val quote = client.getLatestStockQuote(underlying); val spot = midpoint(quote)
      if (spot <= 0.0) return StrategyResult("success", listOf(event("no_candidate", underlying, mapOf("reason" to "No quoted price"))))
      val bars = client.getRecentBars(underlying, "1Day", Instant.now().minus(90, ChronoUnit.DAYS).toString(), Instant.now().toString())
      val fastDays = config.int("fast_ema_days"); val slowDays = config.int("slow_ema_days"); val lookback = config.int("momentum_lookback_days")
      // Needs one bar beyond the longer window so the lookback index stays in range, e.g. slow 20
      // and lookback 10 need at least 21 bars.
      if (bars.size < maxOf(slowDays, lookback) + 1) return StrategyResult("success", listOf(event("no_candidate", underlying, mapOf("reason" to "Insufficient history", "barCount" to bars.size.toString()))))
      val closes = bars.map { it.close }; val latest = closes.last()
      // takeLast yields the whole list when it is shorter, so the fast EMA sees at least 30 closes
      // or three times its period, and the slow one at least 45 or twice its period.
      val fast = ema(closes.takeLast(maxOf(30, fastDays * 3)), fastDays)
      val slow = ema(closes.takeLast(maxOf(45, slowDays * 2)), slowDays)
      // Percent change over the lookback, e.g. 110 now against 100 then gives 10.0.
      val momentum = (latest / closes[closes.lastIndex - lookback] - 1) * 100
      val oneDay = (latest / closes[closes.lastIndex - 1] - 1) * 100
      // Drop from the ten-bar high, e.g. high 120 and latest 114 give 5.0.
      val high = closes.takeLast(10).maxOrNull() ?: latest; val pullback = (high - latest) / high * 100
      // Uses only the latest bar's volume.
      val liquidity = bars.last().volume * latest
      val metrics = mapOf("latest" to latest.toString(), "fastEma" to fast.toString(), "slowEma" to slow.toString(), "momentumPercent" to momentum.toString(), "oneDayPercent" to oneDay.toString(), "pullbackPercent" to pullback.toString(), "dollarVolume" to liquidity.toString())
      // The one-day move must also stay above the negative pullback limit, e.g. a limit of 5
      // rejects a one-day fall of 5% or more.
      if (!(latest > fast && fast > slow && momentum >= config.double("minimum_momentum_percent") && oneDay > -config.double("maximum_pullback_percent") && oneDay <= config.double("maximum_one_day_gain_percent") && pullback <= config.double("maximum_pullback_percent") && liquidity >= config.double("minimum_dollar_volume"))) {
        return StrategyResult("success", listOf(event("no_candidate", underlying, metrics + ("reason" to "Trend guardrails did not all pass"))))
      }
      // Capital is the smaller of buying power and the equity share, e.g. 8000 against 10% of
      // 50000 gives 5000.
      val availableCapital = minOf(account.optionsBuyingPower, account.equity * config.double("max_capital_percent") / 100.0)
      // Rounds down and then caps, e.g. 5000 at 120 gives 41 shares unless max_shares is lower.
      val shares = minOf(config.int("max_shares"), floor(availableCapital / spot).toInt())
      if (shares < 1) return StrategyResult("success", listOf(event("insufficient_buying_power", underlying, metrics + ("availableCapital" to availableCapital.toString()))))
      // The buy limit sits above the quote, e.g. 120 with a 0.5 offset gives 120.6.
      val proposal = StrategyProposal(UUID.randomUUID().toString(), id, underlying, shares.toString(), "buy", spot * (1.0 + config.double("limit_offset_percent") / 100.0), reason = "Windows-equivalent trend guardrails passed.", createdAt = Instant.now().toString())
      if (requireOrderApproval) {
        events += StrategyEvent(Instant.now().toString(), "proposal_created", underlying, proposal = proposal, details = metrics)
      } else {
        // The client order id is a prefix plus the first 16 hex characters of a fresh UUID.
        val order = client.submitOrder(underlying, shares.toString(), "buy", "limit", proposal.limitPrice, "day", clientOrderId = "stock-entry-" + UUID.randomUUID().toString().replace("-","").take(16))
        events += StrategyEvent(Instant.now().toString(), "order_submitted", underlying, order.status, order.id, proposal = proposal, details = metrics)
      }
      return StrategyResult("success", events)
    } catch (error: Exception) { return failure(events, underlying, error.message ?: error::class.java.simpleName) }
  }

  override suspend fun evaluate(symbols: List<String>, parameters: Map<String, String>): List<EvaluationResult> = emptyList()

  override suspend fun monitor(accountId: String, positions: List<BrokerPosition>, parameters: Map<String, String>, history: List<StrategyEvent>): StrategyResult {
    val config = WindowsOptionParity.parameters(id, parameters); val events = mutableListOf<StrategyEvent>()
    try {
      // Positions whose symbols parse as options are skipped.
      for (position in positions.filter { OptionUtils.parseOptionSymbol(it.symbol) == null }) {
        // Turns the fraction into a percent, e.g. 0.08 becomes 8.0.
        val profit = position.unrealizedPlpc * 100
        // A profit-based reason wins; otherwise stop_loss applies at or below the negative
        // threshold, e.g. threshold 10 and profit -12.
        val reason = RiskExitPolicy.profitReason(config, profit, position.unrealizedPl) ?: if (profit <= -config.double("stop_loss")) "stop_loss" else null
        if (reason == null) { events += event("position_monitored", position.symbol, mapOf("profitPercent" to profit.toString())); continue }
        // Unconfirmed reasons only log a pending event, so no sell is proposed on the first
        // signal.
        if (!RiskExitPolicy.confirmed(reason, position.symbol, history)) { events += event("risk_exit_pending", position.symbol, mapOf("reason" to reason, "profitPercent" to profit.toString())); continue }
        val quote = client.getLatestStockQuote(position.symbol)
        // The sell limit sits below the quote, e.g. 100 with a 0.5 offset gives 99.5.
        val limit = midpoint(quote) * (1.0 - config.double("limit_offset_percent") / 100.0)
        // The quantity is made positive and truncated to whole shares.
        val proposal = StrategyProposal(UUID.randomUUID().toString(), "${id}_exit", position.symbol, abs(position.qty.toDouble()).toInt().toString(), "sell", limit, reason = "Exit triggered by $reason.", createdAt = Instant.now().toString())
        if (requireOrderApproval) events += StrategyEvent(Instant.now().toString(), "exit_proposal_created", position.symbol, proposal = proposal, details = mapOf("reason" to reason))
        else client.submitOrder(position.symbol, proposal.qty, "sell", "limit", limit, "day", clientOrderId = "stock-exit-" + UUID.randomUUID().toString().replace("-","").take(16)).also {
          events += StrategyEvent(Instant.now().toString(), "exit_order_submitted", position.symbol, it.status, it.id, proposal = proposal, details = mapOf("reason" to reason))
        }
      }
      return StrategyResult("success", events)
    } catch (error: Exception) { return failure(events, positions.firstOrNull()?.symbol, error.message ?: error::class.java.simpleName) }
  }

  // Exponential moving average seeded with the first value.
  private fun ema(values: List<Double>, days: Int): Double { val k = 2.0 / (days + 1); return values.drop(1).fold(values.first()) { avg, value -> value * k + avg * (1.0 - k) } }
  /**
   * With only one side quoted, the larger side is used; zero on both sides yields 0.0, which scan
   * reports as no quoted price.
   */
  private fun midpoint(q: StockQuote) = if (q.bidPrice > 0.0 && q.askPrice > 0.0) (q.bidPrice + q.askPrice) / 2.0 else maxOf(q.bidPrice, q.askPrice)
  private fun event(name: String, symbol: String?, details: Map<String, String>) = StrategyEvent(Instant.now().toString(), name, symbol, details = details)
  /**
   * Appends an error event to the caller's list and returns a failed result carrying the same
   * message.
   */
  private fun failure(events: MutableList<StrategyEvent>, symbol: String?, message: String): StrategyResult { events += StrategyEvent(Instant.now().toString(), "error", symbol, status = "failed", error = message); return StrategyResult("failed", events, message) }
  private fun Map<String, String>.double(key: String) = getValue(key).toDouble()
  private fun Map<String, String>.int(key: String) = getValue(key).toInt()
}
