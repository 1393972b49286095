/*
 * Runs one options strategy, chosen by a Structure value, against a broker client. scan checks the
 * market clock, existing positions and open orders, fetches a filtered option chain, picks a
 * priced candidate for the structure, sizes it against buying power, and then either records a
 * proposal or submits a limit order. monitor finds the newest entry proposal in the event history,
 * builds an exit plan from live quotes and positions, and turns momentum, Greek, profit, stop-loss
 * and expiry checks into an exit proposal or order. evaluate reuses the same chain fetch and
 * selection to report one candidate without trading. fetchOptionChain stores its filter counters
 * in lastChainDetails, and scan reads them right after the fetch, so that read has to follow a
 * fetch in the same call.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Structure, approval mode and account type are fixed at construction. When requireOrderApproval
 * is true, scan and monitor only emit proposals and never submit orders. isPaperAccount is read
 * only by the 0DTE guardrail.
 */
class MultiLegOptionStrategy(
    private val client: BrokerClient,
    val structure: Structure,
    private val requireOrderApproval: Boolean = true,
    private val isPaperAccount: Boolean = true,
    private val strategyId: String? = null
) : Strategy {
    // Filter counters and thresholds from the most recent option chain fetch
    private var lastChainDetails: Map<String, String> = emptyMap()

    /**
     * An explicit strategyId overrides the structure id. This id is stamped as the kind of every
     * entry proposal, and monitor uses it to find that proposal in history. Its first eight
     * characters also prefix entry client order ids.
     */
    override val id: String = strategyId ?: structure.id
    override val name: String = structure.label
    override val description: String = "Multi-leg strategy for ${structure.label}."

    /**
     * Definitions come from WindowsOptionParity keyed by this id, and scan validates incoming
     * parameters against the same id.
     */
    override val parameterDefinitions: List<ParameterDefinition> = WindowsOptionParity.parameterDefinitions(id)

    /**
     * Gates are checked in a fixed order: closed market, existing related positions, pending
     * orders, 0DTE guardrail, unconfirmed breakout, no candidate, zero quantity. Each early exit
     * still returns a success result with one explanatory event. Only a thrown exception, caught
     * at the end, produces a failed result.
     */
    override suspend fun scan(accountId: String, symbols: List<String>, parameters: Map<String, String>): StrategyResult {
        val events = mutableListOf<StrategyEvent>()
        return try {
            // The first symbol takes precedence over the underlying and symbol parameters. If none
            // is present, the thrown exception is caught below and reported as a failed result.
            val underlying = symbols.firstOrNull() ?: parameters["underlying"] ?: parameters["symbol"]
                ?: throw IllegalArgumentException("No underlying symbol provided.")
            // The comparison ignores case, so xsp passes, but underlying keeps its original casing
            // for every later broker call.
            if (structure == Structure.XSP_FOLLOW_THE_MONEY && !underlying.uppercase().equals("XSP")) {
                throw IllegalArgumentException("XSP Follow The Money — SPY Proxy accepts only XSP.")
            }
            // Map addition lets the right-hand pair win, so the resolved underlying replaces any
            // underlying entry that validation returned.
            val config = WindowsOptionParity.validate(id, parameters) + ("underlying" to underlying)

            // The broker clock is the only market-hours check. When the market is closed, the
            // event reports the next open and no chain is fetched.
            val clock = client.getClock()
            if (!clock.isOpen) {
                events.add(StrategyEvent(Instant.now().toString(), "market_closed", result = "Next open: ${clock.nextOpen}"))
                return StrategyResult("success", events)
            }

            val positions = client.getPositions()
            // The first condition drops the underlying's own share position. Only positions that
            // StrategyExitManager.belongsToUnderlying ties to the underlying count, so held shares
            // alone do not block a covered call or collar entry.
            val existing = positions.filter { it.symbol != underlying && StrategyExitManager.belongsToUnderlying(it.symbol, underlying) }
            // monitor receives an empty history here, so it finds no entry proposal and answers
            // with a monitor_waiting event.
            if (existing.isNotEmpty()) return monitor(accountId, existing, config, emptyList())

            val orders = client.getOpenOrders()
            // An open order on the underlying or on any related symbol blocks a new entry, so
            // repeated scans do not stack orders while one is still working.
            if (orders.any { o -> o.symbols.any { it == underlying || StrategyExitManager.belongsToUnderlying(it, underlying) } }) {
                events.add(StrategyEvent(Instant.now().toString(), "entry_order_pending", symbol = underlying))
                return StrategyResult("success", events)
            }

            // Quote and option chain; the XSP proxy takes its spot from SPY
            val spotSymbol = if (structure == Structure.XSP_FOLLOW_THE_MONEY) "SPY" else underlying
            // The XSP structure quotes SPY for its spot, while the chain below is still fetched
            // for the XSP underlying.
            val quote = client.getLatestStockQuote(spotSymbol)
            // Spot is the bid/ask midpoint. For example, bid 450.10 and ask 450.30 give 450.20.
            val spot = (quote.bidPrice + quote.askPrice) / 2.0
            // This fetch overwrites lastChainDetails, which the candidate_search event then merges
            // with the config. Map addition lets config keys replace counters of the same name.
            val chain = fetchOptionChain(underlying, spot, config)
            events.add(
                StrategyEvent(
                    at = Instant.now().toString(),
                    event = "candidate_search",
                    symbol = underlying,
                    details = lastChainDetails + config
                )
            )

            // The guardrail runs after the chain fetch but before selection. Any non-null reason
            // ends the scan with a no_trade_guardrail event carrying that text.
            if (structure == Structure.ZERO_DTE_GUARDRAIL_SPREAD) {
                zeroDteGuardrail(underlying, client.getAccount(), clock, config)?.let {
                    events.add(StrategyEvent(Instant.now().toString(), "no_trade_guardrail", underlying, result = it))
                    return StrategyResult("success", events)
                }
            }

            var signal: FollowSignal? = null
            // Both follow-the-money structures need a confirmed opening-range breakout before
            // selection. The signal's direction, target and opening range are later stored on the
            // proposal, where monitor reads them back.
            if (structure == Structure.FOLLOW_THE_MONEY || structure == Structure.XSP_FOLLOW_THE_MONEY) {
                signal = openingRangeSignal(spotSymbol, spot, chain, clock, config, structure == Structure.XSP_FOLLOW_THE_MONEY)
                if (signal == null) {
                    events.add(StrategyEvent(Instant.now().toString(), "no_trade_guardrail", underlying, result = "Opening-range breakout was not confirmed."))
                    return StrategyResult("success", events)
                }
                events.add(StrategyEvent(Instant.now().toString(), "opening_range_signal", underlying, details = signal.details(config)))
            }

            // The breakout direction replaces option_type, so a put breakout selects puts even if
            // the configuration says call.
            val selectionConfig = if (signal != null) config + ("option_type" to signal.direction) else config
            // Positions are passed through because the collar and covered call selectors size
            // themselves from the held share position.
            val candidate = selectCandidate(chain, spot, selectionConfig, positions)
            if (candidate == null) {
                events.add(StrategyEvent(Instant.now().toString(), "no_candidate", underlying, result = "No candidate met all configured rules.", details = lastChainDetails + config))
                return StrategyResult("success", events)
            }

            val account = client.getAccount()
            // An unparsable or missing max_contracts means 1 contract, and a missing
            // max_capital_percent means the whole equity may be used.
            val maxContractsParam = config["max_contracts"]?.toIntOrNull() ?: 1
            val maxAllocationPercent = config["max_capital_percent"]?.toDoubleOrNull() ?: 100.0
            // Example: equity 50,000 at 10% gives an allocation limit of 5,000. Options buying
            // power of 8,000 is then capped to 5,000, and a risk of 450 per contract allows 5,000
            // / 450 = 11 contracts before the other caps apply.
            val allocationLimit = account.equity * maxAllocationPercent / 100.0
            val buyingPowerLimit = if (allocationLimit > 0) minOf(account.optionsBuyingPower, allocationLimit) else account.optionsBuyingPower
            // A structure with zero risk per contract, such as a covered call, skips the
            // buying-power bound and falls back to max_contracts.
            val maxFromBP = if (candidate.riskPerContract > 0) (buyingPowerLimit / candidate.riskPerContract).toInt() else maxContractsParam
            // shareLimit defaults to Int.MAX_VALUE, so it binds only for the share-backed collar
            // and covered call.
            val qty = minOf(maxContractsParam, candidate.shareLimit, maxFromBP)
            // A quantity below one happens when buying power cannot cover one contract or when
            // fewer than 100 shares back the structure. Both cases end quietly with an
            // insufficient_buying_power event.
            if (qty < 1) {
                events.add(StrategyEvent(
                    Instant.now().toString(), "insufficient_buying_power", underlying,
                    result = "Risk per contract: ${candidate.riskPerContract}, capital cap: $allocationLimit"
                ))
                return StrategyResult("success", events)
            }

            // The IV shown is the candidate's IV. Only follow-the-money candidates carry one; all
            // others report 0.00.
            val entryMessage = "Targeting ${structure.label} on $underlying. Entry IV: ${"%.2f".format(candidate.iv)}"
            // The limit price is rounded to cents, so 1.237 becomes round(123.7) / 100 = 1.24.
            // Every leg becomes an opening leg through toStrategyLeg. The signal fields stay null
            // for structures without a breakout signal.
            val proposal = StrategyProposal(
                id = UUID.randomUUID().toString(),
                kind = id,
                symbol = underlying,
                qty = qty.toString(),
                side = candidate.effect,
                limitPrice = round(candidate.price * 100.0) / 100.0,
                reason = entryMessage,
                createdAt = Instant.now().toString(),
                direction = signal?.direction,
                targetPrice = signal?.target,
                openingHigh = signal?.openingHigh,
                openingLow = signal?.openingLow,
                entryIv = candidate.iv,
                legs = candidate.legs.map { it.toStrategyLeg() }
            )

            // In approval mode the proposal is only recorded in the event. Whatever consumes these
            // events decides later whether to place it.
            if (requireOrderApproval) {
                events.add(StrategyEvent(Instant.now().toString(), "proposal_created", proposal = proposal))
                return StrategyResult("success", events)
            }

            // Kotlin's elvis operator binds tighter than the comparison, so this reads (legs size
            // or 0) > 1. A multi-leg proposal goes out as one combined order; one leg or none goes
            // out as a simple order.
            val submitted = if (proposal.legs?.size ?: 0 > 1) {
                // The client order id is the first eight characters of the strategy id, a dash,
                // and sixteen hex characters from a new UUID, so every submission carries a fresh
                // id.
                client.submitMultiLegOrder(
                    proposal.legs!!.map { MultiLegOrderLeg(it.symbol, it.ratioQty, it.side, it.positionIntent) },
                    // A credit entry is sent as a negative net price, as the exits below are.
                    qty = proposal.qty, type = "limit", limitPrice = if (proposal.side == "credit") -proposal.limitPrice else proposal.limitPrice,
                    timeInForce = "day",
                    clientOrderId = "${id.take(8)}-${UUID.randomUUID().toString().replace("-", "").take(16)}"
                )
            } else {
                // When there are no legs, the proposal's own symbol and side are used. A simple
                // order keeps a positive limit price even for a credit.
                val leg = proposal.legs?.firstOrNull()
                client.submitOrder(
                    symbol = leg?.symbol ?: proposal.symbol, qty = proposal.qty,
                    side = leg?.side ?: proposal.side, type = "limit", limitPrice = proposal.limitPrice,
                    timeInForce = "day",
                    clientOrderId = "${id.take(8)}-${UUID.randomUUID().toString().replace("-", "").take(16)}",
                    positionIntent = leg?.positionIntent
                )
            }
            // The event stores the broker's order status and id along with the proposal, so a
            // later monitor call can find this entry by kind.
            events.add(StrategyEvent(Instant.now().toString(), "order_submitted", underlying, submitted.status, submitted.id, proposal = proposal))
            StrategyResult("success", events)
        } catch (error: Exception) {
            // The error event names only the first symbol, which is null when the underlying came
            // from parameters. The message falls back to the exception's class name when the
            // exception has no message.
            events.add(StrategyEvent(Instant.now().toString(), "error", symbols.firstOrNull(), "failed", null, error.message ?: error::class.java.simpleName))
            StrategyResult("failed", events, error.message)
        }
    }

    // Fetches the underlying quote, the open positions and the option chain, then turns the
    // selected candidate into an evaluation result. Any failure yields no results.
    override suspend fun evaluate(symbols: List<String>, parameters: Map<String, String>): List<EvaluationResult> {
        // Unlike scan, this path merges parameters through WindowsOptionParity.parameters without
        // validation and skips the clock, the guardrail and the opening-range signal. It also
        // prices from the underlying's own quote, even for the XSP structure.
        return try {
            val underlying = symbols.firstOrNull() ?: return emptyList()
            val merged = WindowsOptionParity.parameters(id, parameters) + ("underlying" to underlying)
            val quote = client.getLatestStockQuote(underlying)
            val spot = (quote.bidPrice + quote.askPrice) / 2.0
            val positions = client.getPositions()
            val chain = fetchOptionChain(underlying, spot, merged)
            val candidate = selectCandidate(chain, spot, merged, positions) ?: return emptyList()
            // Premium is the candidate's per-share price. Collateral is its per-contract risk, the
            // same figure scan divides into buying power.
            listOf(EvaluationResult(underlying, candidate.effect, id, premium = candidate.price, collateralPerContract = candidate.riskPerContract))
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * monitor waits unless the history holds an entry proposal and every entry leg has a usable
     * quote and an exit plan. Follow-the-money structures then run only the target, momentum and
     * emergency-profit checks. Every other structure runs the Greek, profit, stop-loss and expiry
     * checks. A reason that is found still needs RiskExitPolicy.confirmed before any proposal or
     * order is made.
     */
    override suspend fun monitor(
        accountId: String,
        positions: List<BrokerPosition>,
        parameters: Map<String, String>,
        history: List<StrategyEvent>
    ): StrategyResult {
        val events = mutableListOf<StrategyEvent>()
        val params = WindowsOptionParity.parameters(id, parameters)
        val underlying = params["underlying"] ?: params["symbol"] ?: ""
        // The defaults of 50% profit, 100% stop and 2 DTE match the common definitions in
        // getParametersForStructure.
        val profitTarget = params["profit_target"]?.toDoubleOrNull() ?: 50.0
        val stopLoss = params["stop_loss"]?.toDoubleOrNull() ?: 100.0
        val exitDte = params["exit_dte"]?.toIntOrNull() ?: 2
        val exitLimitOffset = params["limit_offset_percent"]?.toDoubleOrNull() ?: 0.0
        
        // Identify the entry proposal from history
        val entryProposal = history.asReversed().mapNotNull { it.proposal }.firstOrNull { it.kind == id && it.legs != null }
        val entryLegs = entryProposal?.legs ?: emptyList()
        
        if (entryProposal == null || entryLegs.isEmpty()) {
            events.add(StrategyEvent(Instant.now().toString(), "monitor_waiting", result = "No entry legs found in history for $id"))
            return StrategyResult("success", events)
        }

        // Fetch snapshots and build current exit plan
        val snapshots = client.getOptionSnapshots(entryLegs.map { it.symbol })
        val maxRelativeSpread = params["max_bid_ask_percent"]?.toDoubleOrNull() ?: 25.0
        // Every entry leg needs a quote that RiskExitPolicy.quoteIsUsable accepts within
        // max_bid_ask_percent. The default here is 25, against 20 in the entry chain filter. A
        // single unusable leg delays the whole exit.
        val usableExitQuotes = entryLegs.all { leg ->
            RiskExitPolicy.quoteIsUsable(snapshots[leg.symbol]?.latestQuote, maxRelativeSpread)
        }
        if (!usableExitQuotes) {
            events.add(StrategyEvent(
                Instant.now().toString(),
                "exit_waiting",
                underlying,
                result = "One or more exit quotes are missing or too wide."
            ))
            return StrategyResult("success", events)
        }
        // buildExitPlan matches the entry legs to live positions and snapshots and applies
        // limit_offset_percent. Its limit price also serves as the current net mark for the
        // momentum checks.
        val exitPlan = StrategyExitManager.buildExitPlan(entryLegs, positions, snapshots, exitLimitOffset)
        
        if (exitPlan == null) {
            events.add(StrategyEvent(Instant.now().toString(), "monitor_waiting", result = "Could not build exit plan (missing positions or quotes)"))
            return StrategyResult("success", events)
        }

        // The entry mark is the rounded limit price stored on the proposal, not an actual fill
        // price.
        val entryNetPrice = entryProposal.limitPrice
        val currentNetPrice = exitPlan.limitPrice
        
        // Calculate unrealized P/L (Position-based)
        val totalCostBasis = positions.sumOf { kotlin.math.abs(it.costBasis) }
        val totalUnrealizedPl = positions.sumOf { it.unrealizedPl }
        
        val profitPercent = if (totalCostBasis > 0) {
            (totalUnrealizedPl / totalCostBasis) * 100.0
        } else {
            // With no cost basis, the first position's unrealizedPlpc is scaled from a fraction to
            // a percent. With no positions at all, profit is 0.
            positions.firstOrNull()?.unrealizedPlpc?.times(100.0) ?: 0.0
        }
        
        // Check exit conditions
        var exitReason: String? = null

        // Momentum Checks (Follow The Money only)
        if (structure == Structure.FOLLOW_THE_MONEY || structure == Structure.XSP_FOLLOW_THE_MONEY) {
            // The clock and the spot quote are fetched again, because monitor can run without
            // scan. The XSP structure again reads SPY.
            val clock = client.getClock()
            val spotSymbol = if (structure == Structure.XSP_FOLLOW_THE_MONEY) "SPY" else underlying
            val quote = client.getLatestStockQuote(spotSymbol)
            val currentSpotPrice = (quote.bidPrice + quote.askPrice) / 2.0
            
            val orbMinutes = params["opening_range_minutes"]?.toIntOrNull() ?: 5
            // An unparsable broker timestamp falls back to the machine's current instant.
            val now = runCatching { Instant.parse(clock.timestamp) }.getOrElse { Instant.now() }
            val today = now.atZone(ZoneId.of("America/New_York")).toLocalDate()
            // The session open is fixed at 9:30 New York time on the clock's date. Bars of the
            // opening-range width are requested from there until now.
            val marketOpenToday = today.atTime(9, 30).atZone(ZoneId.of("America/New_York")).toInstant()
            val barsToday = client.getRecentBars(spotSymbol, "${orbMinutes}Min", marketOpenToday.toString(), now.toString())
            // Only a bar stamped exactly 9:30 ET that has already closed counts here. Opening
            // values stored on the entry proposal still take priority below.
            val openingBar = barsToday.firstOrNull { b ->
                val instant = runCatching { Instant.parse(b.timestamp) }.getOrNull() ?: return@firstOrNull false
                instant.atZone(ZoneId.of("America/New_York")).toLocalTime() == LocalTime.of(9, 30) &&
                    instant.plusSeconds(orbMinutes.toLong() * 60L) <= now
            }
            
            val snapshots = client.getOptionSnapshots(entryLegs.map { it.symbol })
            // IV and delta come from the first entry leg only.
            val optionSnap = snapshots[entryLegs.first().symbol]
            // Minutes until the next close from the broker clock, or 480 (8 hours) if it cannot be parsed
            val minsToClose = try {
                ChronoUnit.MINUTES.between(Instant.parse(clock.timestamp), Instant.parse(clock.nextClose)).toInt()
            } catch (e: Exception) { 480 }
            
            // The peak is recovered from the newest position_monitored event for this underlying
            // whose result contains HWM:, reading the number after it up to a comma. With no such
            // event it starts at the current net price, and maxOf lets it only rise between calls.
            val historicalPeak = history.asReversed().mapNotNull {
                if (it.event != "position_monitored" || it.symbol != underlying) return@mapNotNull null
                val raw = it.result ?: ""
                if ("HWM:" !in raw) null else raw.substringAfter("HWM:").substringBefore(",").toDoubleOrNull()
            }.firstOrNull() ?: currentNetPrice
            val highWatermarkPrice = maxOf(historicalPeak, currentNetPrice)
            // Missing IV, delta and entry IV become 0. The opening range falls back from the
            // proposal to today's opening bar and then to the current spot. Direction falls back
            // to the first leg's parsed type, then to call.
            val metrics = MomentumMonitor.MomentumMetrics(
                highWaterMark = highWatermarkPrice,
                entryMark = entryNetPrice,
                currentMark = currentNetPrice,
                entryIv = entryProposal.entryIv ?: 0.0,
                currentIv = optionSnap?.iv ?: 0.0,
                currentDelta = optionSnap?.delta ?: 0.0,
                spot = currentSpotPrice,
                openingHigh = entryProposal.openingHigh ?: openingBar?.high ?: currentSpotPrice,
                openingLow = entryProposal.openingLow ?: openingBar?.low ?: currentSpotPrice,
                minutesToClose = minsToClose,
                direction = entryProposal.direction ?: OptionUtils.parseOptionSymbol(entryLegs.first().symbol)?.type ?: "call"
            )
            // A stored target price is checked first. A call exits once spot is at or above it,
            // and a put once spot is at or below it; for example, a put target of 495 with spot
            // 494.80 gives underlying_target. Only when no target fires does
            // MomentumMonitor.checkExit run.
            exitReason = entryProposal.targetPrice?.let { target ->
                if (metrics.direction == "call" && currentSpotPrice >= target) "underlying_target"
                else if (metrics.direction == "put" && currentSpotPrice <= target) "underlying_target"
                else null
            } ?: MomentumMonitor.checkExit(metrics, params)
            // The emergency profit rule is the last momentum-path check. With no reason found, the
            // method returns before the common checks.
            exitReason = exitReason ?: RiskExitPolicy.emergencyProfitReason(params, profitPercent)
            if (exitReason == null) {
                // Writing the HWM into this result is how the next monitor call recovers the peak
                // through the history scan above.
                events.add(StrategyEvent(Instant.now().toString(), "position_monitored", underlying, result = "P/L: ${"%.2f".format(profitPercent)}%, HWM: ${"%.2f".format(highWatermarkPrice)}"))
                return StrategyResult("success", events)
            }
        }

        // Common exit checks (profit/loss/time) if no momentum exit
        val dte = entryLegs.minOfOrNull { leg ->
            OptionUtils.parseOptionSymbol(leg.symbol)?.let { OptionUtils.calculateDte(it.expiration) } ?: Long.MAX_VALUE
        } ?: Long.MAX_VALUE
        
        if (exitReason == null) {
            // Greeks & Expiry Exit
            val sampleSnapshots = client.getOptionSnapshots(entryLegs.map { it.symbol })
            val sampleSnapshot = sampleSnapshots[entryLegs.first().symbol]
            // Precedence runs Greek/expiry rule first, then the configured profit rule, stop loss
            // and time exit. The first non-null reason wins.
            exitReason = StrategyExitManager.checkGreeksExit(
                profit = profitPercent,
                profitTarget = profitTarget,
                dte = dte,
                delta = sampleSnapshot?.delta ?: 0.0,
                theta = sampleSnapshot?.theta ?: 0.0,
                gamma = sampleSnapshot?.gamma ?: 0.0
            )
            
            if (exitReason == null) exitReason = RiskExitPolicy.profitReason(params, profitPercent, totalUnrealizedPl)
            // A stop loss fires at or beyond the negative threshold, so with stop_loss 100 a P/L
            // of −104.5% exits.
            if (exitReason == null && profitPercent <= -stopLoss) exitReason = "stop_loss"
            // DTE is the nearest expiry across the entry legs. A leg whose symbol does not parse
            // counts as Long.MAX_VALUE, so with no parseable leg the time exit never fires.
            if (exitReason == null && dte <= exitDte) exitReason = "time_exit"
        }
            
        // An unconfirmed reason only records risk_exit_pending with the reason and P/L. No
        // proposal or order is created in that call.
        if (exitReason != null && !RiskExitPolicy.confirmed(exitReason, underlying, history)) {
            events.add(StrategyEvent(
                Instant.now().toString(), "risk_exit_pending", underlying,
                result = "Waiting for a consecutive confirmation.",
                details = mapOf("reason" to exitReason, "profitPercent" to profitPercent.toString())
            ))
        } else if (exitReason != null) {
            val proposalId = UUID.randomUUID().toString()
            // The exit proposal's kind is id_exit, and its quantity, effect, price and legs come
            // from the exit plan, keeping the plan's position intents.
            val proposal = StrategyProposal(
                proposalId, "${id}_exit", underlying, exitPlan.quantity.toString(), exitPlan.effect,
                exitPlan.limitPrice,
                reason = "Exit triggered by $exitReason (${"%.1f".format(profitPercent)}%)",
                createdAt = Instant.now().toString(),
                legs = exitPlan.legs.map { StrategyLeg(it.symbol, it.ratioQty, it.side, it.positionIntent) }
            )

            if (!requireOrderApproval) {
                // Only multi-leg credit exits are sent as a negative net price. Single-leg exits
                // keep a positive limit, matching entry handling.
                val exitNetPrice = if (exitPlan.legs.size > 1 && exitPlan.effect == "credit") -exitPlan.limitPrice else exitPlan.limitPrice
                // A single-leg exit (covered call, cash-secured put, long option) is a simple order.
                val order = if (exitPlan.legs.size > 1) client.submitMultiLegOrder(
                    exitPlan.legs,
                    exitPlan.quantity.toString(),
                    "limit",
                    exitNetPrice,
                    "day",
                    StrategyExitManager.exitClientOrderId(id)
                ) else exitPlan.legs.single().let {
                    // single() throws when the plan has no legs, and monitor does not catch it, so
                    // the exception reaches the caller.
                    client.submitOrder(it.symbol, exitPlan.quantity.toString(), it.side, "limit", exitNetPrice, "day", StrategyExitManager.exitClientOrderId(id), it.positionIntent)
                }
                events.add(StrategyEvent(Instant.now().toString(), "exit_order_submitted", underlying, order.status, order.id, proposal = proposal, details = mapOf("reason" to exitReason)))
            } else {
                events.add(StrategyEvent(Instant.now().toString(), "exit_proposal_created", underlying, proposal = proposal, details = mapOf("reason" to exitReason)))
            }
        } else {
            // This non-momentum event carries no HWM, so the peak scan above skips it.
            events.add(StrategyEvent(Instant.now().toString(), "position_monitored", underlying, result = "P/L: ${"%.2f".format(profitPercent)}%, DTE: $dte"))
        }
        
        return StrategyResult("success", events)
    }

    /**
     * DTE bounds take the first key present among near, short and plain minimums and among far,
     * long and plain maximums. A calendar with near_min_dte 7 and far_max_dte 60 therefore fetches
     * 7 to 60 days. Strikes are limited to 50%–150% of spot, for example 200 to 600 at spot 400.
     */
    private suspend fun fetchOptionChain(underlying: String, spot: Double, params: Map<String, String>): List<OptionRow> {
        val minDte = params["near_min_dte"]?.toIntOrNull()
            ?: params["short_min_dte"]?.toIntOrNull()
            ?: params["min_dte"]?.toIntOrNull()
            ?: 0
        val maxDte = params["far_max_dte"]?.toIntOrNull()
            ?: params["long_max_dte"]?.toIntOrNull()
            ?: params["max_dte"]?.toIntOrNull()
            ?: 90
        val contracts = client.getOptionContracts(underlying, "both", spot * 0.50, spot * 1.50, minDte, maxDte)
        val snapshots = client.getOptionSnapshots(contracts.map { it.symbol })
        // DTE is counted from the system's local date, not from the broker clock.
        val today = LocalDate.now()
        var missingSnapshot = 0
        var unusableQuote = 0
        var lowOpenInterest = 0
        var narrowSpread = 0
        var wideSpread = 0
        // The counters are diagnostic only and overlap, so one contract can count as both an
        // unusable quote and low open interest. A row is kept only if a quote exists, open
        // interest reaches min_open_interest (default 100), and
        // WindowsOptionParity.entrySpreadAllowed accepts the spread.
        val rows = contracts.mapNotNull { c ->
            val snapshot = snapshots[c.symbol]
            val q = snapshot?.latestQuote
            // Contract open interest comes first, then the snapshot's. Missing both means 0, which
            // fails any positive minimum.
            val oi = c.openInterest ?: snapshot?.openInterest ?: 0
            val minOi = params["min_open_interest"]?.toIntOrNull() ?: 100
            val minSpreadPct = params["min_bid_ask_percent"]?.toDoubleOrNull() ?: 0.0
            val maxSpreadPct = params["max_bid_ask_percent"]?.toDoubleOrNull() ?: 20.0
            if (snapshot == null) missingSnapshot++
            if (q == null || q.bidPrice <= 0.0 || q.askPrice < q.bidPrice) unusableQuote++
            if (oi < minOi) lowOpenInterest++
            if (q != null && q.bidPrice > 0.0 && q.askPrice >= q.bidPrice && oi >= minOi &&
                WindowsOptionParity.spreadPercent(q.bidPrice, q.askPrice) < minSpreadPct
            ) {
                // Narrow spreads are counted only for quotes that otherwise pass the bid, ask and
                // open-interest checks.
                narrowSpread++
            }
            // Wide spreads are counted for any quote, usable or not, above max_bid_ask_percent.
            if (q != null && WindowsOptionParity.spreadPercent(q.bidPrice, q.askPrice) > maxSpreadPct) wideSpread++
            if (q == null || oi < minOi || !WindowsOptionParity.entrySpreadAllowed(q.bidPrice, q.askPrice, params)) return@mapNotNull null
            // An unparsable strike becomes 0.0. A missing snapshot delta becomes NaN, so
            // deltaScore later ranks that row by strike distance from spot.
            OptionRow(
                symbol = c.symbol,
                type = c.type,
                strike = c.strikePrice.toDoubleOrNull() ?: 0.0,
                expiration = c.expirationDate,
                dte = ChronoUnit.DAYS.between(today, LocalDate.parse(c.expirationDate)).toInt(),
                bid = q.bidPrice,
                ask = q.askPrice,
                delta = snapshot?.delta ?: Double.NaN,
                iv = snapshot?.iv ?: 0.0,
                oi = oi
            )
        }
        // The reported spread thresholds are the raw parameter strings, with the same 0 and 20
        // defaults used in the filters.
        lastChainDetails = mapOf(
            "minDte" to minDte.toString(),
            "maxDte" to maxDte.toString(),
            "contractCount" to contracts.size.toString(),
            "snapshotCount" to snapshots.size.toString(),
            "eligibleQuoteCount" to rows.size.toString(),
            "missingSnapshotCount" to missingSnapshot.toString(),
            "unusableQuoteCount" to unusableQuote.toString(),
            "lowOpenInterestCount" to lowOpenInterest.toString(),
            "narrowSpreadCount" to narrowSpread.toString(),
            "wideSpreadCount" to wideSpread.toString(),
            "minBidAskPercent" to (params["min_bid_ask_percent"] ?: "0"),
            "maxBidAskPercent" to (params["max_bid_ask_percent"] ?: "20")
        )
        return rows
    }

    /**
     * One expiration is chosen: the one whose DTE is nearest target_dte, or dte_target, default
     * 30. Expirations at 28 and 35 days give 28, and on a tie minByOrNull keeps the first in row
     * order. Calendar spreads and poor man's covered calls receive every row because they need two
     * expirations.
     */
    private fun selectCandidate(rows: List<OptionRow>, spot: Double, params: Map<String, String>, positions: List<BrokerPosition>): Candidate? {
        val targetDte = params["target_dte"]?.toIntOrNull() ?: params["dte_target"]?.toIntOrNull() ?: 30
        val expiry = rows.map { it.expiration }.distinct().minByOrNull { exp ->
            val dte = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(exp)).toInt()
            abs(dte - targetDte)
        } ?: return null
        val same = rows.filter { it.expiration == expiry }
        return when (structure) {
            Structure.IRON_CONDOR -> selectIronCondor(same, spot, params)
            Structure.PUT_CREDIT_SPREAD -> selectPutCreditSpread(same, spot, params)
            Structure.SHORT_STRANGLE -> selectShortStrangle(same, spot, params)
            Structure.ZERO_DTE_GUARDRAIL_SPREAD -> selectZeroDteGuardrail(same, spot, params)
            Structure.CALENDAR_SPREAD -> selectCalendarSpread(rows, spot, params)
            Structure.PROTECTIVE_COLLAR -> selectProtectiveCollar(same, spot, params, positions)
            Structure.POOR_MANS_COVERED_CALL -> selectPoorMansCoveredCall(rows, spot, params)
            Structure.BROKEN_WING_BUTTERFLY -> selectBrokenWingButterfly(same, spot, params)
            Structure.COVERED_CALL -> selectCoveredCall(same, spot, params, positions)
            Structure.CASH_SECURED_PUT -> selectCashSecuredPut(same, spot, params)
            Structure.FOLLOW_THE_MONEY, Structure.XSP_FOLLOW_THE_MONEY -> selectFollowTheMoney(same, spot, params)
        }
    }

    /**
     * A follow-the-money entry is a single bought option, so the candidate's price is a debit.
     */
    private fun selectFollowTheMoney(same: List<OptionRow>, spot: Double, params: Map<String, String>): Candidate? {
        val type = params["option_type"] ?: "call"
        val targetDelta = params["target_delta"]?.toDoubleOrNull() ?: 0.60
        val maxDebit = params["max_debit"]?.toDoubleOrNull() ?: 5.0
        // Only options whose ask fits max_debit qualify. A target_delta of exactly 0 switches
        // ranking from deltaScore to anyDeltaScore.
        val pick = same.filter { it.type == type && it.ask <= maxDebit }
            .minByOrNull { if (targetDelta == 0.0) anyDeltaScore(it, type, params) else deltaScore(it, targetDelta, spot) } ?: return null
        // The limit is the ask raised by limit_offset_percent and then capped at max_debit. For
        // example, ask 2.40 with a 5% offset gives 2.52 and a risk of 252 per contract.
        val limit = pick.ask * (1.0 + (params["limit_offset_percent"]?.toDoubleOrNull() ?: 0.0) / 100.0)
        // This is the only candidate that carries IV, which scan logs and stores as the entry IV.
        return Candidate(listOf(Leg(pick.symbol, "1", "buy")), min(limit, maxDebit), "debit", min(limit, maxDebit) * 100.0, pick.iv)
    }

    // Candidate selectors for iron condors, put credit spreads, short strangles and
    // zero-DTE guardrail trades, which pick option legs from a list of rows around the spot price.
    private fun selectIronCondor(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        // All four legs share one expiration. Delta targets apply to absolute delta, so puts and
        // calls use the same positive numbers.
        val shortPutDelta = params["short_put_delta"]?.toDoubleOrNull() ?: 0.2
        val shortCallDelta = params["short_call_delta"]?.toDoubleOrNull() ?: 0.2
        val wingPct = params["wing_width_percent"]?.toDoubleOrNull() ?: 5.0
        // The short legs sit out of the money on each side. Each wing is the strike beyond its
        // short nearest a percentage of the short strike; for example, a short put at 400 with 5%
        // targets 380.
        val shortPut = same.filter { it.type == "put" && it.strike < spot }
            .minByOrNull { deltaScore(it, shortPutDelta, spot) } ?: return null
        val shortCall = same.filter { it.type == "call" && it.strike > spot }
            .minByOrNull { deltaScore(it, shortCallDelta, spot) } ?: return null
        val longPut = same.filter { it.type == "put" && it.strike < shortPut.strike }
            .minByOrNull { abs(it.strike - shortPut.strike * (1.0 - wingPct / 100.0)) } ?: return null
        val longCall = same.filter { it.type == "call" && it.strike > shortCall.strike }
            .minByOrNull { abs(it.strike - shortCall.strike * (1.0 + wingPct / 100.0)) } ?: return null
        // Credit uses bids for sold legs and asks for bought legs. Risk is the wider wing minus
        // the credit: widths 20 and 15 with credit 2.50 give (20 − 2.50) × 100 = 1750.
        val credit = shortPut.bid + shortCall.bid - longPut.ask - longCall.ask
        val maxWidth = max(shortPut.strike - longPut.strike, longCall.strike - shortCall.strike)
        if (!creditMeetsMinimums(credit, maxWidth, params)) return null
        return Candidate(
            listOf(
                Leg(longPut.symbol, "1", "buy"),
                Leg(shortPut.symbol, "1", "sell"),
                Leg(shortCall.symbol, "1", "sell"),
                Leg(longCall.symbol, "1", "buy")
            ),
            credit,
            "credit",
            (maxWidth - credit) * 100.0
        )
    }

    private fun selectPutCreditSpread(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        val shortPutDelta = params["short_put_delta"]?.toDoubleOrNull() ?: 0.3
        val wingPct = params["wing_width_percent"]?.toDoubleOrNull() ?: 5.0
        // This is the same short-put and wing search as the iron condor, with a default delta of
        // 0.3.
        val shortPut = same.filter { it.type == "put" && it.strike < spot }
            .minByOrNull { deltaScore(it, shortPutDelta, spot) } ?: return null
        val longPut = same.filter { it.type == "put" && it.strike < shortPut.strike }
            .minByOrNull { abs(it.strike - shortPut.strike * (1.0 - wingPct / 100.0)) } ?: return null
        // Example: short 400 at bid 3.00 and long 380 at ask 1.20 give credit 1.80, width 20, and
        // risk (20 − 1.80) × 100 = 1820.
        val credit = shortPut.bid - longPut.ask
        val width = shortPut.strike - longPut.strike
        if (!creditMeetsMinimums(credit, width, params)) return null
        return Candidate(
            listOf(
                Leg(shortPut.symbol, "1", "sell"),
                Leg(longPut.symbol, "1", "buy")
            ),
            credit,
            "credit",
            (width - credit) * 100.0
        )
    }

    private fun selectShortStrangle(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        val shortPutDelta = params["short_put_delta"]?.toDoubleOrNull() ?: 0.2
        val shortCallDelta = params["short_call_delta"]?.toDoubleOrNull() ?: 0.2
        val shortPut = same.filter { it.type == "put" && it.strike < spot }
            .minByOrNull { deltaScore(it, shortPutDelta, spot) } ?: return null
        val shortCall = same.filter { it.type == "call" && it.strike > spot }
            .minByOrNull { deltaScore(it, shortCallDelta, spot) } ?: return null
        // A width of 0 makes creditMeetsMinimums skip the credit-to-width ratio, so only
        // min_credit applies. Risk is taken as the whole put strike times 100, so a 400 strike
        // gives 40000.
        val credit = shortPut.bid + shortCall.bid
        if (!creditMeetsMinimums(credit, 0.0, params)) return null
        return Candidate(
            listOf(
                Leg(shortPut.symbol, "1", "sell"),
                Leg(shortCall.symbol, "1", "sell")
            ),
            credit,
            "credit",
            shortPut.strike * 100.0
        )
    }

    private fun selectZeroDteGuardrail(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        val shortPutDelta = params["short_put_delta"]?.toDoubleOrNull() ?: 0.16
        val shortCallDelta = params["short_call_delta"]?.toDoubleOrNull() ?: 0.16
        val wingDollars = params["wing_width_dollars"]?.toDoubleOrNull() ?: 5.0
        val shortPut = same.filter { it.type == "put" && it.strike < spot }
            .minByOrNull { deltaScore(it, shortPutDelta, spot) } ?: return null
        val shortCall = same.filter { it.type == "call" && it.strike > spot }
            .minByOrNull { deltaScore(it, shortCallDelta, spot) } ?: return null
        // Wings are chosen by dollar distance rather than percent. A short put at 500 with a $5
        // wing targets 495; among strikes 490 and 497, it picks 497, which is off by 2 against 5.
        val longPut = same.filter { it.type == "put" && it.strike < shortPut.strike }
            .minByOrNull { abs((shortPut.strike - it.strike) - wingDollars) } ?: return null
        val longCall = same.filter { it.type == "call" && it.strike > shortCall.strike }
            .minByOrNull { abs((it.strike - shortCall.strike) - wingDollars) } ?: return null
        val credit = shortPut.bid + shortCall.bid - longPut.ask - longCall.ask
        val maxWidth = max(shortPut.strike - longPut.strike, longCall.strike - shortCall.strike)
        if (!creditMeetsMinimums(credit, maxWidth, params)) return null
        return Candidate(
            listOf(
                Leg(longPut.symbol, "1", "buy"),
                Leg(shortPut.symbol, "1", "sell"),
                Leg(shortCall.symbol, "1", "sell"),
                Leg(longCall.symbol, "1", "buy")
            ),
            credit,
            "credit",
            (maxWidth - credit) * 100.0
        )
    }

    private fun selectCalendarSpread(
        rows: List<OptionRow>,
        spot: Double,
        params: Map<String, String>,
    ): Candidate? {
        val kind = params["option_type"] ?: "call"
        val nearDelta = params["target_delta"]?.toDoubleOrNull() ?: 0.50
        val nearMin = params["near_min_dte"]?.toIntOrNull() ?: 7
        val nearMax = params["near_max_dte"]?.toIntOrNull() ?: 14
        val farMin = params["far_min_dte"]?.toIntOrNull() ?: 30
        val farMax = params["far_max_dte"]?.toIntOrNull() ?: 60
        // The near leg comes from the configured type within near_min_dte..near_max_dte. The far
        // leg must match that type and exact strike.
        val nearCandidates = rows.filter { it.dte in nearMin..nearMax && it.type == kind }
        val near = nearCandidates.minByOrNull { deltaScore(it, nearDelta, spot) } ?: return null
        val farCandidates = rows.filter { it.type == near.type && it.strike == near.strike && it.dte in farMin..farMax }
        // The far expiry chosen is the one nearest the middle of the far window, in integer days:
        // (30 + 60) / 2 = 45.
        val far = farCandidates.minByOrNull { kotlin.math.abs(it.dte - (farMin + farMax) / 2) } ?: return null
        // Buy far, sell near for a net debit.
        val debit = far.ask - near.bid
        // Example: far ask 4.10 minus near bid 2.60 is a 1.50 debit, a risk of 150 per contract.
        // Zero or negative debits, and debits above max_debit (default 5), are dropped.
        if (debit <= 0) return null
        val maxDebit = params["max_debit"]?.toDoubleOrNull() ?: 5.0
        if (debit > maxDebit) return null
        return Candidate(
            listOf(
                Leg(near.symbol, "1", "sell"),
                Leg(far.symbol, "1", "buy"),
            ),
            debit, "debit", debit * 100,
        )
    }

    private fun selectProtectiveCollar(
        rows: List<OptionRow>,
        spot: Double,
        params: Map<String, String>,
        positions: List<BrokerPosition>,
    ): Candidate? {
        val putDelta = params["put_delta"]?.toDoubleOrNull() ?: 0.25
        val callDelta = params["call_delta"]?.toDoubleOrNull() ?: 0.25
        val minDiscount = params["minimum_put_discount_percent"]?.toDoubleOrNull() ?: 5.0
        val minUpside = params["minimum_call_upside_percent"]?.toDoubleOrNull() ?: 5.0
        // The share position must match the underlying or symbol parameter exactly. Units are
        // shares / 100 truncated, so 250 shares allow 2 collars and fewer than 100 allow none.
        val pos = positions.firstOrNull {
            it.symbol == params["underlying"] || it.symbol == params["symbol"]
        } ?: return null
        val qty = kotlin.math.abs(pos.qty.toDoubleOrNull() ?: 0.0)
        val units = qty.toInt() / 100
        if (units < 1) return null
        val avgEntry = pos.avgEntryPrice.toDoubleOrNull() ?: spot
        // Example: spot 100 with an average entry of 110 and both minimums at 5% allows puts at or
        // below 95 and calls at or above 115.5, which is max(100, 110) × 1.05.
        val maxPutStrike = spot * (1 - minDiscount / 100)
        val minCallStrike = maxOf(spot, avgEntry) * (1 + minUpside / 100)
        val put = rows.filter {
            it.type == "put" && it.strike <= maxPutStrike
        }.minByOrNull { deltaScore(it, putDelta, spot) } ?: return null
        val call = rows.filter {
            it.type == "call" && it.strike >= minCallStrike
        }.minByOrNull { deltaScore(it, callDelta, spot) } ?: return null
        // Buy put, sell call; the net can be a debit or a credit.
        val debit = put.ask - call.bid
        // Example: put ask 1.20 minus call bid 1.50 is −0.30, which becomes a 0.30 credit. Risk is
        // (spot − put strike + positive debit) × 100, here (100 − 95 + 0) × 100 = 500. Debits
        // above max_net_debit (default 2) are rejected.
        val maxDebit = params["max_net_debit"]?.toDoubleOrNull() ?: 2.0
        if (debit > maxDebit) return null
        return Candidate(
            listOf(
                Leg(put.symbol, "1", "buy"),
                Leg(call.symbol, "1", "sell"),
            ),
            kotlin.math.abs(debit), if (debit >= 0) "debit" else "credit", (spot - put.strike + maxOf(debit, 0.0)) * 100,
            shareLimit = units,
        )
    }

    private fun selectPoorMansCoveredCall(
        rows: List<OptionRow>,
        spot: Double,
        params: Map<String, String>,
    ): Candidate? {
        // These windows filter rows already limited by fetchOptionChain, whose maximum reads
        // long_max_dte when far_max_dte is absent.
        val shortMin = params["short_min_dte"]?.toIntOrNull() ?: 21
        val shortMax = params["short_max_dte"]?.toIntOrNull() ?: 45
        val longMin = params["long_min_dte"]?.toIntOrNull() ?: 180
        val longMax = params["long_max_dte"]?.toIntOrNull() ?: 365
        val longDelta = params["long_call_delta"]?.toDoubleOrNull() ?: 0.80
        val shortDelta = params["short_call_delta"]?.toDoubleOrNull() ?: 0.30
        val shortCands = rows.filter { it.type == "call" && it.dte in shortMin..shortMax }
        val longCands = rows.filter { it.type == "call" && it.dte in longMin..longMax }
        val longTargetDte = params["long_target_dte"]?.toIntOrNull() ?: 270
        val shortTargetDte = params["short_target_dte"]?.toIntOrNull() ?: 30
        // Rank by delta distance when delta is finite, otherwise by distance from the target DTE.
        val longCall = longCands.filter { it.strike < spot }.minByOrNull {
            val d = it.delta
            // abs(d) <= Double.MAX_VALUE is false for NaN and for infinities, so this line is a
            // finiteness test. NaN deltas from missing snapshots fall back to distance from the
            // target DTE.
            if (kotlin.math.abs(d) <= Double.MAX_VALUE) {
                kotlin.math.abs(d - longDelta)
            } else {
                kotlin.math.abs(it.dte - longTargetDte).toDouble()
            }
        } ?: return null
        // The short strike must sit at least minimum_strike_width (default 1) above the
        // in-the-money long strike.
        val minShortStrike = longCall.strike + (params["minimum_strike_width"]?.toDoubleOrNull() ?: 1.0)
        val shortCall = shortCands.filter { it.strike >= minShortStrike }.minByOrNull {
            val d = it.delta
            if (kotlin.math.abs(d) <= Double.MAX_VALUE) {
                kotlin.math.abs(d - shortDelta)
            } else {
                kotlin.math.abs(it.dte - shortTargetDte).toDouble()
            }
        } ?: return null
        // Buy the long-dated call, sell the near-dated call → debit.
        val debit = longCall.ask - shortCall.bid
        // This is the intrinsic share of the long call's ask. For example, spot 100, strike 80 and
        // ask 24 give 20 / 24 × 100 ≈ 83.3%, which clears the 70% default. An ask of 0 gives 0 and
        // is rejected.
        val longIntrinsicPercent = if (longCall.ask > 0) max(0.0, spot - longCall.strike) / longCall.ask * 100 else 0.0
        if (debit <= 0.0) return null
        val maxDebit = params["max_net_debit"]?.toDoubleOrNull() ?: 50.0
        if (debit > maxDebit) return null
        val minIntrinsic = params["minimum_long_intrinsic_percent"]?.toDoubleOrNull() ?: 70.0
        if (longIntrinsicPercent < minIntrinsic) return null
        return Candidate(
            listOf(
                Leg(longCall.symbol, "1", "buy"),
                Leg(shortCall.symbol, "1", "sell"),
            ),
            debit, "debit", debit * 100,
        )
    }

    private fun selectBrokenWingButterfly(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        val optionType = params["option_type"] ?: "put"
        val bodyDelta = params["body_delta"]?.toDoubleOrNull() ?: 0.4
        val narrowWingPercent = params["narrow_wing_percent"]?.toDoubleOrNull() ?: 5.0
        val wideWingPercent = params["wide_wing_percent"]?.toDoubleOrNull() ?: 10.0

        // Body: out-of-the-money strike whose delta is closest to the target
        val body = same
            .filter { row ->
                row.type == optionType &&
                    (if (optionType == "put") row.strike < spot else row.strike > spot)
            }
            .minByOrNull { deltaScore(it, bodyDelta, spot) }
            ?: return null

        // direction flips the strike comparisons. For puts (−1) the narrow wing needs a strike
        // above the body, toward spot, and the wide wing one below; for calls the reverse holds.
        // Each wing's distance target is a percentage of the body strike.
        val direction = if (optionType == "put") -1 else 1

        // Narrow wing sits between the body and spot
        val narrow = same
            .filter { row -> row.type == optionType && direction * (row.strike - body.strike) < 0.0 }
            .minByOrNull { abs(abs(it.strike - body.strike) - body.strike * narrowWingPercent / 100.0) }
            ?: return null

        // Wide wing lies further out of the money than the body
        val wide = same
            .filter { row -> row.type == optionType && direction * (row.strike - body.strike) > 0.0 }
            .minByOrNull { abs(abs(it.strike - body.strike) - body.strike * wideWingPercent / 100.0) }
            ?: return null

        // The net debit buys one of each wing and sells two bodies. For example, 1.10 + 0.40 − 2 ×
        // 0.90 = −0.30, which is a 0.30 credit.
        val debit = narrow.ask + wide.ask - 2.0 * body.bid
        val narrowWidth = abs(body.strike - narrow.strike)
        val wideWidth = abs(wide.strike - body.strike)
        val credit = -debit

        // With min_credit at its default of 0, any positive debit makes credit negative and is
        // rejected. By default only zero-cost or credit entries pass, and max_net_debit matters
        // only when min_credit is set below zero.
        if (debit > (params["max_net_debit"]?.toDoubleOrNull() ?: 1.0)) return null
        if (credit < (params["min_credit"]?.toDoubleOrNull() ?: 0.0)) return null

        val legs = listOf(
            Leg(narrow.symbol, "1", "buy"),
            Leg(body.symbol, "2", "sell"),
            Leg(wide.symbol, "1", "buy")
        )
        // Example: put body 95, narrow wing 100 and wide wing 85 give widths 5 and 10. With a
        // credit, risk is max(0 + 5, 10 − 5 + 0) × 100 = 500.
        return Candidate(
            legs,
            abs(debit),
            if (debit >= 0.0) "debit" else "credit",
            max(max(debit, 0.0) + narrowWidth, wideWidth - narrowWidth + max(debit, 0.0)) * 100.0
        )
    }

    private fun selectCoveredCall(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>,
        positions: List<BrokerPosition>
    ): Candidate? {
        val shortCallDelta = params["short_call_delta"]?.toDoubleOrNull() ?: 0.3

        // Only an exact symbol match on underlying or symbol finds the shares. Without a match
        // there is no candidate.
        val shares = positions.firstOrNull {
            it.symbol == params["underlying"] || it.symbol == params["symbol"]
        } ?: return null

        // One contract per 100 shares held
        val shareLimit = abs(shares.qty.toDoubleOrNull() ?: 0.0).toInt() / 100
        if (shareLimit < 1) return null

        val costBasis = shares.avgEntryPrice.toDoubleOrNull() ?: spot
        val aboveCostPercent = params["minimum_strike_above_cost_percent"]?.toDoubleOrNull() ?: 5.0
        // The strike floor takes the higher of spot and a marked-up cost. For example, spot 98 and
        // cost 100 at 5% give max(98, 105) = 105.
        val floor = max(spot, costBasis * (1.0 + aboveCostPercent / 100.0))

        val pick = same
            .filter { it.type == "call" && it.strike >= floor }
            .minByOrNull { deltaScore(it, shortCallDelta, spot) }
            ?: return null

        // Width 0 means only min_credit is checked against the call's bid.
        if (!creditMeetsMinimums(pick.bid, 0.0, params)) return null

        // Zero risk makes scan size by max_contracts and the share limit, not by buying power.
        return Candidate(
            listOf(Leg(pick.symbol, "1", "sell")),
            pick.bid,
            "credit",
            0.0,
            shareLimit = shareLimit
        )
    }

    private fun selectCashSecuredPut(
        same: List<OptionRow>,
        spot: Double,
        params: Map<String, String>
    ): Candidate? {
        val shortPutDelta = params["short_put_delta"]?.toDoubleOrNull() ?: 0.3
        val discount = params["minimum_discount_percent"]?.toDoubleOrNull() ?: 5.0

        // The strike must be at most spot × (1 − discount), so spot 100 at 5% allows strikes up to
        // 95.
        val pick = same
            .filter { it.type == "put" && it.strike <= (1.0 - discount / 100.0) * spot }
            .minByOrNull { deltaScore(it, shortPutDelta, spot) }
            ?: return null

        if (!creditMeetsMinimums(pick.bid, 0.0, params)) return null

        // Risk is strike minus premium, times 100. For example, strike 95 with bid 1.10 gives
        // 9390, the amount scan divides into buying power.
        return Candidate(
            listOf(Leg(pick.symbol, "1", "sell")),
            pick.bid,
            "credit",
            (pick.strike - pick.bid) * 100.0
        )
    }

    /**
     * Returns seven common definitions plus the structure's own. The when is exhaustive over
     * Structure, so any new enum value must be added here as well.
     */
    private fun getParametersForStructure(s: Structure): List<ParameterDefinition> {
        val common = listOf(
            ParameterDefinition("underlying", "Underlying Symbol", ParameterType.STRING, "SPY"),
            ParameterDefinition("max_contracts", "Max Contracts", ParameterType.NUMBER, "1"),
            ParameterDefinition("target_dte", "Target DTE", ParameterType.DTE, "30"),
            ParameterDefinition("profit_target", "Profit Target (%)", ParameterType.PERCENTAGE, "50"),
            ParameterDefinition("stop_loss", "Stop Loss (%)", ParameterType.PERCENTAGE, "100"),
            ParameterDefinition("exit_dte", "Exit DTE", ParameterType.DTE, "2"),
            ParameterDefinition("limit_offset_percent", "Limit Offset (%)", ParameterType.PERCENTAGE, "0.0")
        )
        return when (s) {
            Structure.IRON_CONDOR -> common + listOf(
                ParameterDefinition("short_put_delta", "Short Put Delta", ParameterType.NUMBER, "0.20"),
                ParameterDefinition("short_call_delta", "Short Call Delta", ParameterType.NUMBER, "0.20"),
                ParameterDefinition("wing_width_percent", "Wing Width (%)", ParameterType.PERCENTAGE, "5.0")
            )
            Structure.PUT_CREDIT_SPREAD -> common + listOf(
                ParameterDefinition("short_put_delta", "Short Put Delta", ParameterType.NUMBER, "0.30"),
                ParameterDefinition("wing_width_percent", "Wing Width (%)", ParameterType.PERCENTAGE, "5.0")
            )
            Structure.SHORT_STRANGLE -> common + listOf(
                ParameterDefinition("short_put_delta", "Short Put Delta", ParameterType.NUMBER, "0.20"),
                ParameterDefinition("short_call_delta", "Short Call Delta", ParameterType.NUMBER, "0.20")
            )
            Structure.ZERO_DTE_GUARDRAIL_SPREAD -> common + listOf(
                ParameterDefinition("short_put_delta", "Short Put Delta", ParameterType.NUMBER, "0.16"),
                ParameterDefinition("short_call_delta", "Short Call Delta", ParameterType.NUMBER, "0.16"),
                ParameterDefinition("wing_width_dollars", "Wing Width ($)", ParameterType.NUMBER, "5.0")
            )
            Structure.CALENDAR_SPREAD -> common + listOf(
                ParameterDefinition("option_type", "Option Type", ParameterType.STRING, "call"),
                ParameterDefinition("near_min_dte", "Near Min DTE", ParameterType.DTE, "7"),
                ParameterDefinition("near_max_dte", "Near Max DTE", ParameterType.DTE, "14"),
                ParameterDefinition("far_min_dte", "Far Min DTE", ParameterType.DTE, "30"),
                ParameterDefinition("far_max_dte", "Far Max DTE", ParameterType.DTE, "60")
            )
            Structure.PROTECTIVE_COLLAR -> common + listOf(
                ParameterDefinition("put_delta", "Put Delta", ParameterType.NUMBER, "0.25"),
                ParameterDefinition("call_delta", "Call Delta", ParameterType.NUMBER, "0.25"),
                ParameterDefinition(
                    "minimum_put_discount_percent", "Min Put Discount (%)", ParameterType.PERCENTAGE, "5.0"
                ),
                ParameterDefinition(
                    "minimum_call_upside_percent", "Min Call Upside (%)", ParameterType.PERCENTAGE, "5.0"
                )
            )
            Structure.POOR_MANS_COVERED_CALL -> common + listOf(
                ParameterDefinition("long_call_delta", "Long Call Delta", ParameterType.NUMBER, "0.80"),
                ParameterDefinition("short_call_delta", "Short Call Delta", ParameterType.NUMBER, "0.30"),
                ParameterDefinition("long_min_dte", "Long Min DTE", ParameterType.DTE, "180"),
                ParameterDefinition("short_min_dte", "Short Min DTE", ParameterType.DTE, "21")
            )
            Structure.BROKEN_WING_BUTTERFLY -> common + listOf(
                ParameterDefinition("option_type", "Option Type", ParameterType.STRING, "put"),
                ParameterDefinition("body_delta", "Body Delta", ParameterType.NUMBER, "0.40"),
                ParameterDefinition("narrow_wing_percent", "Narrow Wing (%)", ParameterType.PERCENTAGE, "5.0"),
                ParameterDefinition("wide_wing_percent", "Wide Wing (%)", ParameterType.PERCENTAGE, "10.0")
            )
            Structure.COVERED_CALL -> common + listOf(
                ParameterDefinition("short_call_delta", "Short Call Delta", ParameterType.NUMBER, "0.30")
            )
            Structure.CASH_SECURED_PUT -> common + listOf(
                ParameterDefinition("short_put_delta", "Short Put Delta", ParameterType.NUMBER, "0.30")
            )
            Structure.FOLLOW_THE_MONEY, Structure.XSP_FOLLOW_THE_MONEY -> common + listOf(
                ParameterDefinition("opening_range_minutes", "Opening Range (Min)", ParameterType.NUMBER, "5"),
                ParameterDefinition("target_delta", "Target Delta", ParameterType.NUMBER, "0.60"),
                ParameterDefinition("max_debit", "Max Debit ($)", ParameterType.NUMBER, "5.00"),
                ParameterDefinition("trailing_stop_percent", "Trailing Stop (%)", ParameterType.PERCENTAGE, "20.0"),
                ParameterDefinition(
                    "reversal_buffer_percent", "Reversal Buffer (%)", ParameterType.PERCENTAGE, "0.0"
                )
            )
        }
    }

    /**
     * Example: a credit of 1.00 over a width of 5 is 20%, which fails a 25% minimum. A width of 0
     * or a non-positive ratio skips the ratio test entirely.
     */
    private fun creditMeetsMinimums(
        credit: Double,
        width: Double,
        parameters: Map<String, String>,
    ): Boolean {
        val minimumCredit = parameters["min_credit"]?.toDoubleOrNull() ?: 0.0
        if (credit < minimumCredit) return false
        val minimumRatio = parameters["min_credit_to_width_percent"]?.toDoubleOrNull() ?: 0.0
        return width <= 0 || minimumRatio <= 0 || credit / width * 100 >= minimumRatio
    }

    /**
     * Absolute delta lets negative put deltas match positive targets, so −0.28 against 0.30 scores
     * 0.02. A non-finite delta is scored in dollars as the strike's distance from spot.
     */
    private fun deltaScore(row: OptionRow, target: Double, spot: Double): Double {
        val value = abs(row.delta)
        return if (value.isFinite()) abs(value - target) else abs(row.strike - spot)
    }

    /// Opening-range signal: breakout/breakdown of the first session bar,
    /// confirmed by bar volume and call/put open-interest flow, then targeted by
    /// the largest open-interest strike on the breakout side unless an alternate
    /// target price is set. With `proxy` the open-interest target is not used.
    private suspend fun openingRangeSignal(
        underlying: String,
        spot: Double,
        rows: List<OptionRow>,
        clock: BrokerClock,
        params: Map<String, String>,
        proxy: Boolean = false,
    ): FollowSignal? {
        // Bars use the opening-range width in minutes. This is the same key that monitor uses to
        // find its opening bar.
        val rangeMinutes = params["opening_range_minutes"]?.toIntOrNull() ?: 5
        val now = runCatching { Instant.parse(clock.timestamp) }.getOrElse { Instant.now() }
        val marketTimezone = ZoneId.of("America/New_York")
        val sessionDate = ZonedDateTime.ofInstant(now, marketTimezone).toLocalDate()
        // Bars are requested from midnight ET of the clock's session date. The filter below keeps
        // minutes 570 through 959 of that day.
        val sessionStart = sessionDate.atStartOfDay(marketTimezone).toInstant()
        val bars = client.getRecentBars(underlying, "${rangeMinutes}Min", sessionStart.toString(), now.toString())
        val sessionBars = bars.filter { bar ->
            val timestamp = runCatching { Instant.parse(bar.timestamp) }.getOrNull() ?: return@filter false
            val time = timestamp.atZone(marketTimezone)
            val minuteOfDay = time.hour * 60 + time.minute
            // Regular session 9:30 to 16:00 ET, only bars that have already closed.
            time.toLocalDate() == sessionDate &&
                minuteOfDay in 570 until 960 &&
                !timestamp.plusSeconds(rangeMinutes * 60L).isAfter(now)
        }.sortedBy { Instant.parse(it.timestamp) }
        // The opening bar is the earliest closed session bar, even when it is not stamped 9:30,
        // and the latest bar is the newest. With a single closed bar both are the same bar, so the
        // volume ratio is 1.0, below the 1.2 default.
        val openingBar = sessionBars.firstOrNull() ?: return null
        val latestBar = sessionBars.lastOrNull() ?: return null
        val bufferRatio = (params["breakout_buffer_percent"]?.toDoubleOrNull() ?: 0.05) / 100.0
        // Example: opening volume 200,000 and latest 260,000 give a ratio of 1.3, which passes. A
        // zero-volume opening bar gives 0.
        val breakoutVolumeRatio =
            if (openingBar.volume > 0L) latestBar.volume.toDouble() / openingBar.volume else 0.0
        val minimumBreakoutVolumeRatio = params["minimum_breakout_volume_ratio"]?.toDoubleOrNull() ?: 1.2
        if (breakoutVolumeRatio < minimumBreakoutVolumeRatio) return null
        // Flow compares total open interest across every chain row of each type, not only strikes
        // near the money.
        val callInterest = rows.filter { it.type == "call" }.sumOf { it.oi.toLong() }.toDouble()
        val putInterest = rows.filter { it.type == "put" }.sumOf { it.oi.toLong() }.toDouble()
        val minimumFlowRatio = params["minimum_flow_ratio"]?.toDoubleOrNull() ?: 1.1
        val requireFlowConfirmation = (params["require_flow_confirmation"]?.toIntOrNull() ?: 1) != 0
        // A breakout needs spot beyond the range by breakout_buffer_percent, so a high of 500 at
        // the 0.05 default needs more than 500.25. With flow confirmation on, call OI must be at
        // least 1.1 × put OI, with the divisor floored at 1. The value 0 turns flow confirmation
        // off; a non-integer value keeps it on.
        val direction = when {
            spot > openingBar.high * (1.0 + bufferRatio) &&
                (!requireFlowConfirmation || callInterest / max(1.0, putInterest) >= minimumFlowRatio) -> "call"
            spot < openingBar.low * (1.0 - bufferRatio) &&
                (!requireFlowConfirmation || putInterest / max(1.0, callInterest) >= minimumFlowRatio) -> "put"
            else -> return null
        }
        // Largest open interest on the breakout side targets the move.
        val alternate = params["alternate_target_price"]?.toDoubleOrNull() ?: 0.0
        // The largest-OI strike on the breakout side must exist even when an alternate target is
        // set, because it is always reported as optionInterestTarget.
        val interestTarget = rows.filter { it.type == direction }.maxByOrNull { it.oi }?.strike ?: return null
        // An alternate_target_price above 0 takes precedence. For the proxy, the target otherwise
        // stays null, which skips the favourability test here and the underlying_target exit in
        // monitor.
        val target: Double? = when {
            alternate > 0 -> alternate
            proxy -> null
            else -> interestTarget
        }
        // A call target at or below spot, or a put target at or above it, cancels the signal.
        if (target != null) {
            val favorable = if (direction == "call") target > spot else target < spot
            if (!favorable) return null
        }
        return FollowSignal(
            direction, target, interestTarget,
            openingBar.high, openingBar.low,
            spot, underlying,
        )
    }

    /// Score for picking a contract at any delta: the strike shifted by the
    /// ask-based limit price, mirrored for puts.
    private fun anyDeltaScore(row: OptionRow, type: String, parameters: Map<String, String>): Double {
        // A call scores strike + limit, its breakeven, and the lowest score wins. A put scores
        // −(strike − limit), so the highest put breakeven wins. For example, a 500 call with ask
        // 2.00 scores 502.
        val limit = row.ask * (1.0 + (parameters["limit_offset_percent"]?.toDoubleOrNull() ?: 0.0) / 100.0)
        return if (type == "call") row.strike + limit else -(row.strike - limit)
    }

    /// Returns why a 0DTE guardrail entry is blocked, or null when allowed:
    /// paper accounts only, SPY/QQQ only, inside the configured entry window
    /// and below the daily loss limit.
    private fun zeroDteGuardrail(
        underlying: String,
        account: BrokerAccount,
        clock: BrokerClock,
        parameters: Map<String, String>,
    ): String? {
        if (!isPaperAccount) return "0DTE Guardrail Spread is paper-only."
        if (underlying !in setOf("SPY", "QQQ")) return "Use SPY or QQQ only."
        val now = runCatching { Instant.parse(clock.timestamp) }.getOrNull() ?: return "Broker clock timestamp unavailable."
        val close = runCatching { Instant.parse(clock.nextClose) }.getOrNull() ?: return "Broker close time unavailable."
        val time = ZonedDateTime.ofInstant(now, ZoneId.of("America/New_York"))
        val minutes = time.hour * 60 + time.minute
        // Example: 10:20 ET is minute 620, and 620 − 570 = 50, which meets the 45-minute default.
        // Fewer than 120 minutes left before nextClose also blocks entry.
        val afterOpen = minutes - 9 * 60 - 30
        val untilClose = ChronoUnit.MINUTES.between(now, close).toInt()
        if (afterOpen < (parameters["entry_minutes_after_open"]?.toIntOrNull() ?: 45) ||
            untilClose < (parameters["last_entry_minutes_before_close"]?.toIntOrNull() ?: 120)
        ) return "Outside the configured entry window."
        // Loss is measured against lastEquity: a drop from 100000 to 99400 is 0.6%, at or above
        // the 0.5% default, so entries stop. A non-positive lastEquity counts as no loss.
        val loss = if (account.lastEquity > 0) {
            100.0 * ((account.lastEquity - account.equity) / account.lastEquity)
        } else 0.0
        if (loss >= (parameters["max_daily_loss_percent"]?.toDoubleOrNull() ?: 0.5)) {
            return "Daily account loss limit reached."
        }
        return null
    }

    /**
     * id becomes the strategy id and proposal kind unless strategyId overrides it. label supplies
     * the strategy name and description.
     */
    enum class Structure(val id: String, val label: String) {
        IRON_CONDOR("iron-condors", "Iron Condor"),
        PUT_CREDIT_SPREAD("put-credit-spreads", "Put Credit Spread"),
        SHORT_STRANGLE("short-strangles", "Short Strangle"),
        ZERO_DTE_GUARDRAIL_SPREAD("zero-dte-guardrail-spread", "0DTE Guardrail Spread"),
        CALENDAR_SPREAD("calendar-spreads", "Calendar Spread"),
        PROTECTIVE_COLLAR("protective-collar", "Protective Collar"),
        POOR_MANS_COVERED_CALL("poor-mans-covered-call", "Poor Man's Covered Call"),
        BROKEN_WING_BUTTERFLY("broken-wing-butterfly", "Broken-Wing Butterfly"),
        COVERED_CALL("covered-calls", "Covered Call"),
        CASH_SECURED_PUT("cash-secured-puts", "Cash-Secured Put"),
        FOLLOW_THE_MONEY("follow-the-money", "Follow The Money"),
        XSP_FOLLOW_THE_MONEY("xsp-follow-the-money", "XSP Follow The Money — SPY Proxy");
    }

    /** A priced multi-leg structure. */
    private data class Candidate(
        val legs: List<Leg>,
        val price: Double,
        val effect: String,
        val riskPerContract: Double,
        val iv: Double = 0.0,
        val shareLimit: Int = Int.MAX_VALUE,
    )

    /**
     * target is null only for the proxy without an alternate price. optionInterestTarget is always
     * the largest-OI strike, and referenceSpot is the spot at signal time.
     */
    private data class FollowSignal(
        val direction: String,
        val target: Double?,
        val optionInterestTarget: Double,
        val openingHigh: Double,
        val openingLow: Double,
        val referenceSpot: Double,
        val referenceSymbol: String,
    ) {
        /** Describes the signal; the breakout threshold sits a buffer percent beyond the opening range. */
        fun details(params: Map<String, String>): Map<String, String> {
            // The default matches openingRangeSignal's, so the reported threshold equals the one
            // tested. For a put, a low of 495 gives 495 × 0.9995 = 494.7525.
            val buffer = params["breakout_buffer_percent"]?.toDoubleOrNull() ?: 0.05
            val threshold = if (direction == "call") {
                openingHigh * (1.0 + buffer / 100.0)
            } else {
                openingLow * (1.0 - buffer / 100.0)
            }
            return mapOf(
                "direction" to direction,
                "referenceSymbol" to referenceSymbol,
                "referenceSpot" to referenceSpot.toString(),
                "openingLow" to openingLow.toString(),
                "openingHigh" to openingHigh.toString(),
                "breakoutBufferPercent" to buffer.toString(),
                "breakoutThreshold" to threshold.toString(),
                "optionInterestTarget" to optionInterestTarget.toString(),
            )
        }
    }

    /**
     * Entry legs only: toStrategyLeg marks each one buy_to_open or sell_to_open from its side.
     * ratioQty is a string, and it is "2" only for the butterfly body.
     */
    private data class Leg(val symbol: String, val ratioQty: String, val side: String) {
        fun toStrategyLeg(): StrategyLeg = StrategyLeg(symbol, ratioQty, side, "${side}_to_open")
    }

    /**
     * One chain row that passed the filters. Delta may be NaN, strike may be 0.0 when unparsable,
     * and dte is counted from the local date.
     */
    private data class OptionRow(
        val symbol: String,
        val type: String,
        val strike: Double,
        val expiration: String,
        val dte: Int,
        val bid: Double,
        val ask: Double,
        val delta: Double,
        val iv: Double = 0.0,
        val oi: Int,
    )
}
