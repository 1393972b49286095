/*
 * Turns one account's broker fills and fees into realized trade results. Fills are replayed in
 * time order per symbol into cycles. A cycle opens when a position leaves zero and closes when it
 * returns to zero. Fees are then split across closed cycles that share their order id, and
 * strategy runs attribute each cycle through the order ids their events recorded. Fees matching no
 * closed cycle become standalone fee rows, and positions still open at the end produce no row.
 */
package com.solmevio.optionswheelhouse.ui.runs

import com.solmevio.optionswheelhouse.api.AlpacaAccountActivity
import com.solmevio.optionswheelhouse.db.StrategyRunEntity
import com.solmevio.optionswheelhouse.strategies.StrategyEvent
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object TradeResults {
    /**
     * Matches a root of letters, digits or dots, then six digits, C or P, and eight digits; such
     * symbols get the 100 multiplier.
     */
    private val optionSymbol = Regex("^[A-Z0-9.]+\\d{6}[CP]\\d{8}$")
    private val zero = BigDecimal.ZERO

    fun calculate(
        accountId: String,
        accountName: String,
        fills: List<AlpacaAccountActivity>,
        fees: List<AlpacaAccountActivity>,
        runs: List<StrategyRunEntity> = emptyList()
    ): List<TradeResult> {
        // Order id -> names of the strategies that submitted it
        val strategiesByOrder = mutableMapOf<String, MutableSet<String>>()
        runs.filter { it.accountId == accountId }.forEach { run ->
            val events = runCatching {
                // Runs for other accounts are skipped, and unreadable event JSON counts as no
                // events instead of failing the whole calculation.
                Json.decodeFromString(ListSerializer(StrategyEvent.serializer()), run.eventsJson)
            }.getOrDefault(emptyList())
            events.filter { it.event == "order_submitted" || it.event == "exit_order_submitted" }
                .forEach { event ->
                    event.result?.takeIf(String::isNotBlank)?.let { orderId ->
                        strategiesByOrder.getOrPut(orderId) { mutableSetOf() }.add(run.strategyName)
                    }
                }
        }

        val active = mutableMapOf<String, Cycle>()
        val sequence = mutableMapOf<String, Int>()
        val closed = mutableListOf<Cycle>()

        // Timestamps are compared as strings, and the activity id breaks ties so equal times
        // replay in a stable order.
        fills.sortedWith(compareBy({ it.transactionTime ?: it.date.orEmpty() }, { it.id }))
            .forEach { fill ->
                val symbol = requireNotNull(fill.symbol).uppercase()
                val time = requireNotNull(fill.transactionTime ?: fill.date)
                // The parsed value is discarded; this only throws if the timestamp is not a valid
                // ISO instant.
                Instant.parse(time)
                var quantity = BigDecimal(requireNotNull(fill.qty))
                val price = BigDecimal(requireNotNull(fill.price))
                require(quantity > zero && price >= zero) { "Invalid Alpaca fill quantity or price." }
                val direction = when (fill.side?.lowercase()) {
                    "buy" -> BigDecimal.ONE
                    "sell" -> BigDecimal.ONE.negate()
                    else -> error("Invalid Alpaca fill side.")
                }
                // Option contracts cover 100 shares each
                val multiplier = if (symbol.matches(optionSymbol)) BigDecimal(100) else BigDecimal.ONE

                // A fill may close the open position and open a new one in the opposite direction
                while (quantity > zero) {
                    // Reuse the symbol's open cycle, otherwise start one at zero quantity; the id
                    // counts cycles per symbol from 1, so a symbol's second round trip ends in
                    // ":2".
                    val cycle = active[symbol]?.takeIf { it.quantity.signum() != 0 }
                        ?: Cycle(
                            id = "$accountId:$symbol:${(sequence[symbol] ?: 0) + 1}".also {
                                sequence[symbol] = (sequence[symbol] ?: 0) + 1
                            },
                            symbol = symbol,
                            openedAt = time
                        ).also { active[symbol] = it }
                    // A flat or same-direction cycle takes all the remaining quantity, while an
                    // opposing fill only takes up to the open size. Example: long 100 shares, sell
                    // 150 at 10. The first pass applies 100, adds 1000 to closingFlow and closes
                    // the cycle. The second pass opens a new short cycle of 50 with 500 of
                    // openingFlow.
                    val adds = cycle.quantity.signum() == 0 || cycle.quantity.signum() == direction.signum()
                    val applied = if (adds) quantity else quantity.min(cycle.quantity.abs())
                    // Buys are negative cash and sells positive, so a cycle's opening plus closing
                    // flow is its gross profit.
                    val cash = applied.multiply(price).multiply(multiplier).multiply(direction.negate())
                    if (adds) cycle.openingFlow += cash else cycle.closingFlow += cash
                    cycle.quantity += applied.multiply(direction)
                    fill.orderId?.let { cycle.orderIds += it }
                    quantity -= applied
                    if (cycle.quantity.signum() == 0) {
                        cycle.closedAt = time
                        closed += cycle
                        active.remove(symbol)
                    }
                }
            }

        val feeAmounts = mutableMapOf<String, BigDecimal>()
        val unlinked = mutableListOf<AlpacaAccountActivity>()
        fees.forEach { fee ->
            val feeAmount = BigDecimal(requireNotNull(fee.netAmount)).abs()
            // Fees link by order id, falling back to parent id. A fee that names a symbol only
            // matches cycles of that symbol, and fees for orders in still-open cycles stay
            // unlinked.
            val feeOrder = fee.orderId ?: fee.parentId
            val feeSymbol = fee.symbol?.uppercase()
            val matches = closed.filter {
                feeOrder != null && feeOrder in it.orderIds && (feeSymbol == null || it.symbol == feeSymbol)
            }.sortedBy { it.id }
            if (matches.isEmpty()) {
                unlinked += fee
                return@forEach
            }
            // Split the fee in whole cents; the first cycles take the leftover cents
            val cents = feeAmount.money().movePointRight(2).toBigIntegerExact()
            val count = BigInteger.valueOf(matches.size.toLong())
            val (base, extra) = cents.divideAndRemainder(count)
            matches.forEachIndexed { index, cycle ->
                val allocated = BigDecimal(base + if (index < extra.toInt()) BigInteger.ONE else BigInteger.ZERO).movePointLeft(2)
                feeAmounts[cycle.id] = (feeAmounts[cycle.id] ?: zero) + allocated
            }
        }

        val results = closed.map { cycle ->
            val totalFees = (feeAmounts[cycle.id] ?: zero).money()
            val opening = cycle.openingFlow.money()
            val closing = cycle.closingFlow.money()
            // Attribution needs exactly one strategy; zero or several linked strategies give the
            // unattributed label.
            val linkedStrategies = cycle.orderIds.flatMap { strategiesByOrder[it].orEmpty() }.toSet()
            TradeResult(
                id = cycle.id,
                accountId = accountId,
                accountName = accountName,
                symbol = cycle.symbol,
                openedAt = cycle.openedAt,
                closedAt = requireNotNull(cycle.closedAt),
                grossOpening = opening,
                grossClosing = closing,
                fees = totalFees,
                realizedNet = (opening + closing - totalFees).money(),
                strategyName = linkedStrategies.singleOrNull() ?: "Unattributed broker activity"
            )
        }

        val unlinkedRows = unlinked.map { fee ->
            val feeAmount = BigDecimal(requireNotNull(fee.netAmount)).abs().money()
            TradeResult(
                id = "$accountId:fee:${fee.id}",
                accountId = accountId,
                accountName = accountName,
                symbol = fee.symbol ?: "Broker fee",
                openedAt = null,
                closedAt = fee.transactionTime ?: fee.date ?: "",
                grossOpening = zero,
                grossClosing = zero,
                fees = feeAmount,
                realizedNet = feeAmount.negate(),
                isFee = true,
                strategyName = "Broker fees"
            )
        }
        // Newest first, comparing closedAt strings; fee rows without a timestamp carry an empty
        // string and sort last.
        return (results + unlinkedRows).sortedByDescending { it.closedAt }
    }

    /**
     * Rounds half-up to two decimal places.
     */
    private fun BigDecimal.money() = setScale(2, RoundingMode.HALF_UP)

    /**
     * Mutable state for one round trip. Quantity is signed, positive for long and negative for
     * short. openingFlow collects cash from fills that grow the position and closingFlow from
     * fills that shrink it. orderIds gathers every contributing order for fee and strategy
     * matching.
     */
    private data class Cycle(
        val id: String,
        val symbol: String,
        val openedAt: String,
        var quantity: BigDecimal = zero,
        var openingFlow: BigDecimal = zero,
        var closingFlow: BigDecimal = zero,
        var closedAt: String? = null,
        val orderIds: MutableSet<String> = mutableSetOf()
    )
}
