/*
 * Orders ISO date strings by the distance between their days-from-today count and targetDte, so
 * the closest dates sort first; an unparseable string makes LocalDate.parse throw.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.comparisons.compareValues
import kotlin.math.abs

class DteDistanceComparator(private val targetDte: Int) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val today = LocalDate.now()
        val dA = ChronoUnit.DAYS.between(today, LocalDate.parse(a))
        val dB = ChronoUnit.DAYS.between(today, LocalDate.parse(b))
        // With targetDte 30, dates 28 and 33 days out give distances 2 and 3, so the first sorts
        // earlier.
        return compareValues(abs(dA - targetDte), abs(dB - targetDte))
    }
}
