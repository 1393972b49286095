/*
 * Sorts strategy-side StockBar values in ascending timestamp order.
 */
package com.solmevio.optionswheelhouse.api

import com.solmevio.optionswheelhouse.strategies.StockBar
import kotlin.comparisons.compareValues

class RecentBarsTimestampComparator : Comparator<StockBar> {
    /**
     * compareValues treats a null timestamp as the smallest value, so such bars sort first.
     */
    override fun compare(o1: StockBar, o2: StockBar): Int =
        compareValues(o1.timestamp, o2.timestamp)
}
