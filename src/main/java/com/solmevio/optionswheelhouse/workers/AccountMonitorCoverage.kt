/*
 * Checks whether a position in one account is covered by an enabled schedule and whether open
 * broker orders already include it; needsAttention is true when no schedule targets it or any
 * order overlaps.
 */
package com.solmevio.optionswheelhouse.workers

import com.solmevio.optionswheelhouse.db.ScheduleEntity
import com.solmevio.optionswheelhouse.db.SymbolListEntity
import com.solmevio.optionswheelhouse.strategies.BrokerOpenOrder
import com.solmevio.optionswheelhouse.strategies.OptionUtils

object AccountMonitorCoverage {
    data class Result(
        val targetingSchedules: Int,
        val overlappingOrders: Int
    ) {
        val needsAttention: Boolean get() = targetingSchedules == 0 || overlappingOrders > 0
    }

    fun assess(
        accountId: String,
        positionSymbol: String,
        schedules: List<ScheduleEntity>,
        lists: Map<String, SymbolListEntity>,
        openOrders: List<BrokerOpenOrder>
    ): Result {
        // A symbol that parseOptionSymbol cannot read is used as its own underlying, so stock
        // positions match schedules directly.
        val underlying = OptionUtils.parseOptionSymbol(positionSymbol)?.underlying ?: positionSymbol
        val targeting = schedules.count { schedule ->
            schedule.accountId == accountId && schedule.enabled && when (schedule.targetType) {
                "symbol" -> schedule.symbol.equals(underlying, ignoreCase = true)
                "list" -> lists[schedule.listId]?.takeIf { it.isAvailableTo(accountId) }?.symbols
                    ?.any { it.equals(underlying, ignoreCase = true) } == true
                else -> false
            }
        }
        val overlappingOrders = openOrders.count { positionSymbol in it.symbols }
        return Result(targeting, overlappingOrders)
    }
}
