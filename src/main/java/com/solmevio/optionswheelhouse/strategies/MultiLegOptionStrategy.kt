package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.util.UUID
import kotlin.math.round

class MultiLegOptionStrategy(
    private val client: BrokerClient,
    val structure: Structure,
    private val requireOrderApproval: Boolean = true,
    private val isPaperAccount: Boolean = true,
    private val strategyId: String? = null
) : Strategy {
    private var lastChainDetails: Map<String, String> = emptyMap()

    override val id: String = strategyId ?: structure.id
    override val name: String = structure.label
    override val description: String = "Multi-leg strategy for ${structure.label}."

    override val parameterDefinitions: List<ParameterDefinition> = WindowsOptionParity.parameterDefinitions(id)

    override suspend fun scan(accountId: String, symbols: List<String>, parameters: Map<String, String>): StrategyResult {
        val events = mutableListOf<StrategyEvent>()
        return try {
            val underlying = symbols.firstOrNull() ?: parameters["underlying"] ?: parameters["symbol"]
                ?: throw IllegalArgumentException("No underlying symbol provided.")
            if (structure == Structure.XSP_FOLLOW_THE_MONEY && !underlying.uppercase().equals("XSP")) {
                throw IllegalArgumentException("XSP Follow The Money — SPY Proxy accepts only XSP.")
            }
            // The underlying is added after validation, so it replaces any "underlying" value from
            // the parameters.
            val config = WindowsOptionParity.validate(id, parameters) + ("underlying" to underlying)

            val clock = client.getClock()
            // A closed market ends the scan as a success, not a failure.
            if (!clock.isOpen) {
                events.add(StrategyEvent(Instant.now().toString(), "market_closed", message = "Next open: ${clock.nextOpen}"))
                return StrategyResult("success", events)
            }

            val positions = client.getPositions()
            // The underlying's own stock position is excluded, so only related option positions
            // switch the scan to monitoring instead of a new entry.
            val existing = positions.filter { it.symbol != underlying && StrategyExitManager.belongsToUnderlying(it.symbol, underlying) }
            if (existing.isNotEmpty()) return monitor(accountId, existing, config, emptyList())

            val orders = client.getOpenOrders()
            // Any open order on the underlying or its options blocks a second entry.
            if (orders.any { o -> o.symbols.any { it == underlying || StrategyExitManager.belongsToUnderlying(it, underlying) } }) {
                events.add(StrategyEvent(Instant.now().toString(), "entry_order_pending", symbol = underlying))
                return StrategyResult("success", events)
            }

            // Quote and option chain; the XSP proxy takes its spot from SPY
            val spotSymbol = if (structure == Structure.XSP_FOLLOW_THE_MONEY) "SPY" else underlying
            val quote = client.getLatestStockQuote(spotSymbol)
            // Spot is the bid/ask midpoint; for XSP it is SPY's midpoint, not a scaled XSP price.
            val spot = (quote.bidPrice + quote.askPrice) / 2.0
            val chain = fetchOptionChain(underlying, spot, config)
            events.add(
                StrategyEvent(
                    timestamp = Instant.now().toString(),
                    status = "candidate_search",
                    symbol = underlying,
                    details = lastChainDetails + config
                )
            )

            if (structure == Structure.ZERO_DTE_GUARDRAIL_SPREAD) {
                // A non-null message means the guardrail blocked the trade.
                zeroDteGuardrail(underlying, client.getAccount(), clock, config)?.let {
                    events.add(StrategyEvent(Instant.now().toString(), "no_trade_guardrail", underlying, message = it))
                    return StrategyResult("success", events)
                }
            }

            var signal: FollowSignal? = null
            if (structure == Structure.FOLLOW_THE_MONEY || structure == Structure.XSP_FOLLOW_THE_MONEY) {
                signal = openingRangeSignal(spotSymbol, spot, chain, clock, config, structure == Structure.XSP_FOLLOW_THE_MONEY)
                if (signal == null) {
                    events.add(StrategyEvent(Instant.now().toString(), "no_trade_guardrail", underlying, message = "Opening-range breakout was not confirmed."))
                    return StrategyResult("success", events)
                }
                events.add(StrategyEvent(Instant.now().toString(), "opening_range_signal", underlying, details = signal!!.details(config)))
            }

            // A confirmed signal's direction overrides any configured option_type.
            val selectionConfig = if (signal != null) config + ("option_type" to signal!!.direction) else config
            val candidate = selectCandidate(chain, spot, selectionConfig, positions)
            if (candidate == null) {
                events.add(StrategyEvent(Instant.now().toString(), "no_candidate", underlying, message = "No candidate met all configured rules.", details = lastChainDetails + config))
                return StrategyResult("success", events)
            }

            val account = client.getAccount()
            // Defaults are one contract and 100% of equity.
            val maxContractsParam = config["max_contracts"]?.toIntOrNull() ?: 1
            val maxAllocationPercent = config["max_capital_percent"]?.toDoubleOrNull() ?: 100.0
            // For example, 20000 equity at a 25% cap allows 5000.
            val allocationLimit = account.equity * maxAllocationPercent / 100.0
            // A non-positive allocation (zero equity or a 0% cap) falls back to full options
            // buying power rather than blocking the trade.
            val buyingPowerLimit = if (allocationLimit > 0) minOf(account.optionsBuyingPower, allocationLimit) else account.optionsBuyingPower
            // Caps contracts by risk; e.g. 5000 of buying power at 480 risk per contract gives 10.
            // With zero or negative risk the configured maximum is used instead.
            val maxFromBP = if (candidate.riskPerContract > 0) (buyingPowerLimit / candidate.riskPerContract).toInt() else maxContractsParam
            // The smallest of three caps wins: configured contracts, the candidate's share limit,
            // and buying power.
            val qty = minOf(maxContractsParam, candidate.shareLimit, maxFromBP)
            if (qty < 1) {
                events.add(StrategyEvent(
                    Instant.now().toString(), "insufficient_buying_power", underlying,
                    message = "Risk per contract: ${candidate.riskPerContract}, capital cap: $allocationLimit"
                ))
                return StrategyResult("success", events)
            }

            val entryMessage = "Targeting ${structure.label} on $underlying. Entry IV: ${"%.2f".format(candidate.iv)}"
            // The limit price is rounded to cents, e.g. 1.237 becomes 1.24.
            val proposal = StrategyProposal(
                clientOrderId = UUID.randomUUID().toString(),
                strategyId = id,
                symbol = underlying,
                qty = qty.toString(),
                side = candidate.effect,
                limitPrice = round(candidate.price * 100.0) / 100.0,
                message = entryMessage,
                timestamp = Instant.now().toString(),
                direction = signal?.direction,
                targetUnderlying = signal?.target,
                openingHigh = signal?.openingHigh,
                openingLow = signal?.openingLow,
                entryIv = candidate.iv,
                legs = candidate.legs.map { it.toStrategyLeg() }
            )

            // With approval required, only a proposal is emitted and no order is sent.
            if (requireOrderApproval) {
                events.add(StrategyEvent(Instant.now().toString(), "proposal_created", proposal = proposal))
                return StrategyResult("success", events)
            }

            // The elvis binds before the comparison, so null legs count as zero and take the
            // single-order path.
            val submitted = if (proposal.legs?.size ?: 0 > 1) {
                client.submitMultiLegOrder(
                    proposal.legs!!.map { MultiLegOrderLeg(it.symbol, it.ratioQty, it.side, it.positionIntent) },
                    qty = proposal.qty, type = "limit", limitPrice = proposal.limitPrice,
                    timeInForce = "day",
                    clientOrderId = "${id.take(8)}-${UUID.randomUUID().toString().replace("-", "").take(16)}"
                )
            } else {
                // Without legs, the order goes on the underlying symbol itself with no position
                // intent.
                val leg = proposal.legs?.firstOrNull()
                client.submitOrder(
                    symbol = leg?.symbol ?: proposal.symbol, qty = proposal.qty,
                    side = proposal.side, type = "limit", limitPrice = proposal.limitPrice,
                    timeInForce = "day",
                    clientOrderId = "${id.take(8)}-${UUID.randomUUID().toString().replace("-", "").take(16)}",
                    positionIntent = leg?.positionIntent
                )
            }
            events.add(StrategyEvent(Instant.now().toString(), "order_submitted", underlying, submitted.status, submitted.id, proposal = proposal))
            StrategyResult("success", events)
        } catch (error: Exception) {
            // Every exception becomes a failed result; the event's symbol comes from the list, so
            // it is null when the underlying came from parameters.
            events.add(StrategyEvent(Instant.now().toString(), "error", symbols.firstOrNull(), "failed", null, error.message ?: error::class.java.simpleName))
            StrategyResult("failed", events, error.message)
        }
    }
}
