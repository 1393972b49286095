/*
 * Sorts Alpaca stock bars in ascending timestamp order, using the timestamp type's natural
 * ordering.
 */
package com.solmevio.optionswheelhouse.api

import kotlin.comparisons.compareValues

class OptionableUniverseTimestampComparator : Comparator<AlpacaStockBar> {
    override fun compare(o1: AlpacaStockBar, o2: AlpacaStockBar): Int =
        compareValues(o1.timestamp, o2.timestamp)
}
