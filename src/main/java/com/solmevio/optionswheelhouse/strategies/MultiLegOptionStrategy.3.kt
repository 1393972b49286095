package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

class MultiLegOptionStrategy(
    private val client: BrokerClient,
    private val structure: Structure,
    private val requireOrderApproval: Boolean
) : Strategy {

    override suspend fun monitor(
        accountId: String,
        positions: List<BrokerPosition>,
        parameters: Map<String, String>,
        history: List<StrategyEvent>
    ): StrategyResult {
        val events = mutableListOf<StrategyEvent>()
        val params = WindowsOptionParity.parameters(id, parameters)
        val underlying = params["underlying"] ?: params["symbol"] ?: ""
        val profitTarget = params["profit_target"]?.toDoubleOrNull() ?: 50.0
        val stopLoss = params["stop_loss"]?.toDoubleOrNull() ?: 100.0
        val exitDte = params["exit_dte"]?.toIntOrNull() ?: 2
        val exitLimitOffset = params["limit_offset_percent"]?.toDoubleOrNull() ?: 0.0
        
        // 1. Identify the entry proposal from history
        val entryProposal = history.asReversed().mapNotNull { it.proposal }.firstOrNull { it.kind == id && it.legs != null }
        val entryLegs = entryProposal?.legs ?: emptyList()
        
        if (entryProposal == null || entryLegs.isEmpty()) {
            events.add(StrategyEvent(Instant.now().toString(), "monitor_waiting", message = "No entry legs found in history for $id"))
            return StrategyResult("success", events)
        }

        // 2. Fetch snapshots and build current exit plan
        val snapshots = client.getOptionSnapshots(entryLegs.map { it.symbol })
        val maxRelativeSpread = params["max_bid_ask_percent"]?.toDoubleOrNull() ?: 25.0
        // Every leg needs a usable quote, so a single missing or wide leg blocks the exit for this
        // run.
        val usableExitQuotes = entryLegs.all { leg ->
            RiskExitPolicy.quoteIsUsable(snapshots[leg.symbol]?.latestQuote, maxRelativeSpread)
        }
        if (!usableExitQuotes) {
            events.add(StrategyEvent(
                Instant.now().toString(),
                "exit_waiting",
                underlying,
                message = "One or more exit quotes are missing or too wide."
            ))
            return StrategyResult("success", events)
        }
        val exitPlan = StrategyExitManager.buildExitPlan(entryLegs, positions, snapshots, exitLimitOffset)
        
        if (exitPlan == null) {
            events.add(StrategyEvent(Instant.now().toString(), "monitor_waiting", message = "Could not build exit plan (missing positions or quotes)"))
            return StrategyResult("success", events)
        }

        val entryNetPrice = entryProposal.limitPrice
        val currentNetPrice = exitPlan.limitPrice
        
        // 3. Calculate unrealized P/L (Position-based)
        val totalCostBasis = positions.sumOf { kotlin.math.abs(it.costBasis) }
        val totalUnrealizedPl = positions.sumOf { it.unrealizedPl }
        
        // Returns P/L as a percent of the absolute cost basis summed over all positions. For
        // example, 150 unrealized on 300 basis gives 50%. With zero basis, it uses the first
        // position's fraction times 100, or 0 when there are no positions.
        val profitPercent = if (totalCostBasis > 0) {
            (totalUnrealizedPl / totalCostBasis) * 100.0
        } else {
            positions.firstOrNull()?.unrealizedPlpc?.times(100.0) ?: 0.0
        }
        
        // 4. Check exit conditions
        var exitReason: String? = null

        // A. Momentum Checks (Follow The Money only)
        if (structure == Structure.FOLLOW_THE_MONEY || structure == Structure.XSP_FOLLOW_THE_MONEY) {
            val clock = client.getClock()
            // The XSP variant tracks momentum through SPY quotes and bars.
            val spTicker = if (structure == Structure.XSP_FOLLOW_THE_MONEY) "SPY" else underlying
            val quote = client.getLatestStockQuote(spTicker)
            val currentSpotPrice = (quote.bidPrice + quote.askPrice) / 2.0
            
            val orbMinutes = params["opening_range_minutes"]?.toIntOrNull() ?: 5
            // Falls back to local time if the broker clock timestamp does not parse.
            val now = runCatching { Instant.parse(clock.timestamp) }.getOrElse { Instant.now() }
            val today = now.atZone(ZoneId.of("America/New_York")).toLocalDate()
            val marketOpenToday = today.atTime(9, 30).atZone(ZoneId.of("America/New_York")).toInstant()
            val barsToday = client.getRecentBars(spTicker, "${orbMinutes}Min", marketOpenToday.toString(), now.toString())
            // Picks the 9:30 New York bar only once it has fully closed. With 5-minute bars, it is
            // usable from 9:35.
            val openingBar = barsToday.firstOrNull { b ->
                val instant = runCatching { Instant.parse(b.timestamp) }.getOrNull() ?: return@firstOrNull false
                instant.atZone(ZoneId.of("America/New_York")).toLocalTime() == LocalTime.of(9, 30) &&
                    instant.plusSeconds(orbMinutes.toLong() * 60L) <= now
            }
            
            val snapshots = client.getOptionSnapshots(entryLegs.map { it.symbol })
            val optionSnap = snapshots[entryLegs.first().symbol]
            // Minutes until the next close from the broker clock, or 480 (8 hours) if it cannot be parsed
            val minsToClose = try {
                ChronoUnit.MINUTES.between(Instant.parse(clock.timestamp), Instant.parse(clock.nextClose)).toInt()
            } catch (e: Exception) { 480 }
            
            // Reads the peak from the newest position_monitored event for this underlying whose
            // result holds an "HWM:" tag. For example, "HWM:2.40,x" gives 2.40. With no such
            // event, the current net price is used.
            val historicalPeak = history.asReversed().mapNotNull {
                if (it.event != "position_monitored" || it.symbol != underlying) return@mapNotNull null
                val raw = it.result ?: ""
                if ("HWM:" !in raw) null else raw.substringAfter("HWM:").substringBefore(",").toDoubleOrNull()
            }.firstOrNull() ?: currentNetPrice
            // The high watermark never falls below the current net price, so a fresh peak replaces
            // the stored one.
            val highWatermarkPrice = maxOf(historicalPeak, currentNetPrice)
            val metrics = MomentumMonitor.MomentumMetrics(
                highWatermark = highWatermarkPrice,
                entryPrice = entryNetPrice,
                currentPrice = currentNetPrice,
                entryIv = entryProposal.entryIv ?: 0.0,
                currentIv = optionSnap?.iv ?: 0.0,
                optionDelta = optionSnap?.delta ?: 0.0,
                stockQuote = currentSpotPrice,
                orbHigh = entryProposal.openingHigh ?: openingBar?.high ?: currentSpotPrice,
                orbLow = entryProposal.openingLow ?: openingBar?.low ?: currentSpotPrice,
                minutesToClose = minsToClose,
                direction = entryProposal.direction ?: OptionUtils.parseOptionSymbol(entryLegs.first().symbol)?.type ?: "call"
            )
            // A reached underlying target wins. Otherwise, or when no target is stored, the
            // momentum rules decide, then the emergency profit rule.
            exitReason = entryProposal.targetPrice?.let { target ->
                if (metrics.direction == "call" && currentSpotPrice >= target) "underlying_target"
                else if (metrics.direction == "put" && currentSpotPrice <= target) "underlying_target"
                else null
            } ?: MomentumMonitor.checkExit(metrics, params)
            exitReason = exitReason ?: RiskExitPolicy.emergencyProfitReason(params, profitPercent)
            // Momentum structures return here when no exit fires, so the common checks below run
            // only for other structures or after a momentum exit.
            if (exitReason == null) {
                events.add(StrategyEvent(Instant.now().toString(), "position_monitored", underlying, message = "P/L: ${"%.2f".format(profitPercent)}%, HWM: ${"%.2f".format(highWatermarkPrice)}"))
                return StrategyResult("success", events)
            }
        }

        // Common exit checks (profit/loss/time) if no momentum exit
        val dte = entryLegs.minOfOrNull { leg ->
            OptionUtils.parseOptionSymbol(leg.symbol)?.let { OptionUtils.calculateDte(it.expiration) } ?: Long.MAX_VALUE
        } ?: Long.MAX_VALUE
        
        // Checks run in a fixed order: greeks, profit, stop loss, then time. The first non-null
        // reason wins.
        if (exitReason == null) {
            // E. Greeks & Expiry Exit
            val sampleSnapshots = client.getOptionSnapshots(entryLegs.map { it.symbol })
            val sampleSnapshot = sampleSnapshots[entryLegs.first().symbol]
            exitReason = StrategyExitManager.checkGreeksExit(
                pnlPercent = profitPercent,
                profitTarget = profitTarget,
                dte = dte,
                delta = sampleSnapshot?.delta ?: 0.0,
                theta = sampleSnapshot?.theta ?: 0.0,
                gamma = sampleSnapshot?.gamma ?: 0.0
            )
            
            if (exitReason == null) exitReason = RiskExitPolicy.profitReason(params, profitPercent, totalUnrealizedPl)
            // With the default of 100, the stop fires at -100% or worse.
            if (exitReason == null && profitPercent <= -stopLoss) exitReason = "stop_loss"
            // If no leg symbol parses, dte stays at Long.MAX_VALUE and this never fires.
            if (exitReason == null && dte <= exitDte) exitReason = "time_exit"
        }
            
        // An exit needs confirmation against history. Until then only a pending event is recorded
        // and nothing is proposed or submitted.
        if (exitReason != null && !RiskExitPolicy.confirmed(exitReason, underlying, history)) {
            events.add(StrategyEvent(
                Instant.now().toString(), "risk_exit_pending", underlying,
                message = "Waiting for a consecutive confirmation.",
                details = mapOf("reason" to exitReason, "profitPercent" to profitPercent.toString())
            ))
        } else if (exitReason != null) {
            val proposalId = UUID.randomUUID().toString()
            val proposal = StrategyProposal(
                proposalId, "${id}_exit", underlying, exitPlan.quantity.toString(), exitPlan.effect,
                exitPlan.limitPrice,
                message = "Exit triggered by $exitReason (${"%.1f".format(profitPercent)}%)",
                timestamp = Instant.now().toString(),
                legs = exitPlan.legs.map { StrategyLeg(it.symbol, it.ratioQty, it.side, it.positionIntent) }
            )

            // Without required approval, the exit order is sent at once. Otherwise only a proposal
            // event is recorded.
            if (!requireOrderApproval) {
                // A multi-leg credit exit is sent as a negative net price. For example, a 1.20
                // credit is submitted as -1.20; every other exit keeps its sign.
                val exitNetPrice = if (exitPlan.legs.size > 1 && exitPlan.effect == "credit") -exitPlan.limitPrice else exitPlan.limitPrice
                val order = client.submitMultiLegOrder(
                    exitPlan.legs,
                    exitPlan.quantity.toString(),
                    "limit",
                    exitNetPrice,
                    "day",
                    StrategyExitManager.exitClientOrderId(id)
                )
                events.add(StrategyEvent(Instant.now().toString(), "exit_order_submitted", underlying, order.status, order.id, proposal = proposal, details = mapOf("reason" to exitReason)))
            } else {
                events.add(StrategyEvent(Instant.now().toString(), "exit_proposal_created", underlying, proposal = proposal, details = mapOf("reason" to exitReason)))
            }
        } else {
            events.add(StrategyEvent(Instant.now().toString(), "position_monitored", underlying, message = "P/L: ${"%.2f".format(profitPercent)}%, DTE: $dte"))
        }
        
        return StrategyResult("success", events)
    }

}
