package com.solmevio.optionswheelhouse.strategies

import kotlin.comparisons.compareValues

/** Sorts stock bars by their timestamp */
class StockBarTimestampComparator : Comparator<StockBar> {
    /**
     * Ascending order, so the oldest bar sorts first.
     */
    override fun compare(a: StockBar, b: StockBar): Int = compareValues(a.timestamp, b.timestamp)
}
