/*
 * Matches broker positions to recorded strategy entries, so that each matched entry owns the
 * positions of its legs. resolve takes the entries in order, and a claimed set gives each symbol
 * to at most one entry, the first that fully qualifies. Entries are skipped when they share an
 * order id, repeat a leg symbol, have a leg with no position, or conflict with the open cycle
 * data.
 */
package com.solmevio.optionswheelhouse.workers

import com.solmevio.optionswheelhouse.strategies.BrokerPosition
import com.solmevio.optionswheelhouse.strategies.StrategyLeg
import java.math.BigDecimal

object PositionAttribution {
  data class Entry(
  val runId: String,
  val orderId: String,
  val strategyId: String,
  val parametersJson: String,
  val legs: List<StrategyLeg>,)

  data class OwnedGroup(val entry: Entry, val positions: List<BrokerPosition>)

  fun resolve(
  positions: List<BrokerPosition>,
  cycles: Map<String, WheelMonitorSafety.OpenCycle>,
  entries: List<Entry>,): List<OwnedGroup> {
  val bySymbol = positions.associateBy { it.symbol }
  /**
   * When several entries have the same order id, all of them are rejected as ambiguous.
   */
  val orderCounts = entries.groupBy { it.orderId }
  val result = mutableListOf<OwnedGroup>()
  val claimed = mutableSetOf<String>()
  entries.forEach { entry ->
   if (orderCounts[entry.orderId]?.size != 1 || entry.legs.isEmpty()) return@forEach
   val legSymbols = entry.legs.map { it.symbol }
   if (legSymbols.distinct().size != legSymbols.size || legSymbols.any { it in claimed }) return@forEach
   val owned = legSymbols.mapNotNull(bySymbol::get)
   if (owned.size != legSymbols.size) return@forEach
   // Number of strategy units each leg implies, or null when the leg cannot be attributed.
   val units = entry.legs.map { leg ->
    val position = bySymbol.getValue(leg.symbol)
    val cycle = cycles[leg.symbol]
    val quantity = position.qty.toBigDecimalOrNull() ?: return@map null
    val ratio = leg.ratioQty.toBigDecimalOrNull() ?: return@map null
    val expectedSign = when (leg.side.lowercase()) { "buy" -> 1; "sell" -> -1; else -> return@map null }
    // A leg qualifies only when its ratio is a positive whole number and the sign of the position
    // matches the side (buy is long, sell is short). Its open cycle must also hold the same
    // quantity and must have been entered only by this entry's order.
    if (ratio <= BigDecimal.ZERO || ratio.stripTrailingZeros().scale() > 0 || quantity.signum() != expectedSign ||
     cycle == null || cycle.quantity.compareTo(quantity) != 0 || cycle.unattributedEntry ||
     cycle.entryOrderIds != setOf(entry.orderId)) return@map null
    // For example, a quantity of -6 with ratio 2 gives 3 units and remainder 0; with ratio 4 the
    // remainder is 2, so the result is null.
    val quotient = quantity.abs().divideAndRemainder(ratio)
    if (quotient[1].compareTo(BigDecimal.ZERO) == 0) quotient[0] else null }
   val resolvedUnits = units.filterNotNull().firstOrNull() ?: return@forEach
   // Every leg must imply the same number of units; legs giving 3 and 3 pass, while 3 and 2 reject
   // the entry.
   if (units.size != legSymbols.size || units.any { it == null || it.compareTo(resolvedUnits) != 0 }) return@forEach
   // The entry is kept only when the unit count is a positive whole number.
   if (resolvedUnits > BigDecimal.ZERO && resolvedUnits.stripTrailingZeros().scale() <= 0) {
    result += OwnedGroup(entry, owned)
    claimed += legSymbols }
  }
  return result
 }
}
