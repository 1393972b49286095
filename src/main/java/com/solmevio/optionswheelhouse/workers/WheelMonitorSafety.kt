/*
 * Rebuilds each symbol's net broker holding from account fills and checks strategy events and open
 * orders for activity on an option symbol. openCycles replays fills in time order, so a fill that
 * crosses zero closes the current cycle and opens a new one in the opposite direction. Each
 * surviving cycle remembers which orders opened it. The other functions are independent filters,
 * and no state persists between calls.
 */
package com.solmevio.optionswheelhouse.workers

import com.solmevio.optionswheelhouse.api.AlpacaAccountActivity
import com.solmevio.optionswheelhouse.strategies.BrokerOpenOrder
import com.solmevio.optionswheelhouse.strategies.StrategyEvent
import java.math.BigDecimal
import java.util.Locale

object WheelMonitorSafety {
    data class OpenCycle(
        val quantity: BigDecimal,
        val entryOrderIds: Set<String>,
        val unattributedEntry: Boolean,
    )

    /** Net broker holding per symbol, with the order ids of the fills that opened it. */
    fun openCycles(fills: List<AlpacaAccountActivity>): Map<String, OpenCycle> {
        data class MutableCycle(
            var quantity: BigDecimal = BigDecimal.ZERO,
            val entryOrderIds: MutableSet<String> = linkedSetOf(),
            var unattributedEntry: Boolean = false,
        )
        val cycles = linkedMapOf<String, MutableCycle>()
        /**
         * Ties on time are broken by id, so replay order stays the same for the same fills.
         */
        fills.sortedWith(compareBy({ it.transactionTime ?: it.date.orEmpty() }, { it.id }))
            .forEach { fill ->
                val underlying = requireNotNull(fill.symbol)
                // A missing symbol or quantity throws, and a quantity that is zero or negative is
                // rejected below.
                val fillQuantity = requireNotNull(fill.qty).toBigDecimal()
                require(fillQuantity > BigDecimal.ZERO) { "Invalid broker fill quantity." }
                val direction = when (fill.side?.lowercase(Locale.ROOT)) {
                    "buy" -> BigDecimal.ONE
                    "sell" -> BigDecimal.ONE.negate()
                    else -> error("Invalid broker fill side.")
                }
                var remaining = fillQuantity
                // Example: holding +2, sell 5. The first pass closes min(5, 2) = 2 and removes the
                // cycle. The second pass opens a fresh cycle at -3 whose entry ids hold only this
                // fill's order.
                while (remaining > BigDecimal.ZERO) {
                    val cycle = cycles.getOrPut(underlying) { MutableCycle() }
                    val opening = cycle.quantity.signum() == 0 ||
                        cycle.quantity.signum() == direction.signum()
                    val applied = if (opening) remaining else remaining.min(cycle.quantity.abs())
                    if (opening) {
                        // A fill with no order id flags the cycle instead of adding an id.
                        if (fill.orderId.isNullOrBlank()) cycle.unattributedEntry = true
                        else cycle.entryOrderIds += fill.orderId
                    }
                    cycle.quantity = cycle.quantity + applied * direction
                    remaining -= applied
                    // Removing a flat cycle discards its entry ids, so the next opening starts
                    // clean.
                    if (cycle.quantity.signum() == 0) cycles.remove(underlying)
                }
            }
        return cycles.mapValues { (_, value) ->
            OpenCycle(value.quantity, value.entryOrderIds.toSet(), value.unattributedEntry)
        }
    }

    /** Distinct results of submitted covered-call or cash-secured-put sell orders for the symbol. */
    fun entryOrderIds(events: List<StrategyEvent>, optionSymbol: String): List<String> = events
        .filter {
            it.event == "order_submitted" &&
                it.proposal?.symbol == optionSymbol &&
                it.proposal.side == "sell" &&
                it.proposal.kind.orEmpty() in setOf("covered_call", "cash_secured_put")
        }
        .mapNotNull { it.result?.takeIf(String::isNotBlank) }
        .distinct()

    /** True if any submitted order touches the symbol, directly or through one of its legs. */
    fun competingEntry(events: List<StrategyEvent>, optionSymbol: String): Boolean = events.any {
        it.event == "order_submitted" &&
            (it.proposal?.symbol == optionSymbol || it.proposal?.legs.orEmpty()
                .any { leg -> leg.symbol == optionSymbol })
    }

    /**
     * Returns false when either the symbols or the orders are empty.
     */
    fun hasOpenOrder(optionSymbols: Set<String>, orders: List<BrokerOpenOrder>): Boolean =
        orders.any { order -> order.symbols.any { it in optionSymbols } }
}
