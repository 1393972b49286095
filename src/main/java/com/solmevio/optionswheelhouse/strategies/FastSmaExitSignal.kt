/*
 * Decides whether a held call or put should be exited because completed regular-session minute
 * closes have turned against it relative to their five-bar average. evaluate filters and
 * time-orders the bars, finds today's latest one, and detects crosses where a bar flips from not
 * adverse to adverse. Recent false crosses raise the number of follow-through bars required, and
 * confirmation also needs the fast average sloping against the position.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

object FastSmaExitSignal {
    private val marketZone = ZoneId.of("America/New_York")

    data class Evaluation(
        val crossed: Boolean,
        val confirmed: Boolean,
        val fastSma: Double?,
        val slowSma: Double?,
        val completedBarAt: String?,
        val requiredBars: Int,
        val observedFalseCrosses: Int,
        val reason: String,
    )

    fun evaluate(bars: List<StockBar>, now: Instant, heldDirection: String): Evaluation {
        if (heldDirection !in setOf("call", "put")) {
            return Evaluation(false, false, null, null, null, 2, 0, "unsupported_direction")
        }
        val ordered = bars.mapNotNull { bar ->
            val timestamp = runCatching { Instant.parse(bar.timestamp) }.getOrNull() ?: return@mapNotNull null
            val zoned = timestamp.atZone(marketZone)
            if (bar.close <= 0.0) return@mapNotNull null
            // A bar counts only after its minute ends: one stamped 10:00:00 is kept once now
            // reaches 10:01:00.
            if (timestamp.plusSeconds(60).isAfter(now)) return@mapNotNull null
            // Keeps bars from 9:30 inclusive to 16:00 exclusive, New York time.
            if (zoned.toLocalTime().isBefore(LocalTime.of(9, 30)) ||
                !zoned.toLocalTime().isBefore(LocalTime.of(16, 0))
            ) {
                return@mapNotNull null
            }
            timestamp to bar
        }.sortedBy { it.first }

        val today = now.atZone(marketZone).toLocalDate()
        // Earlier days' bars stay in ordered, so averages may span sessions; with no bar from
        // today this is -1.
        val latestIndex = ordered.indexOfLast { it.first.atZone(marketZone).toLocalDate() == today }
        // Index 21 is the first where a 21-bar average and a cross test against the previous bar
        // both fit.
        if (latestIndex < 21) {
            return Evaluation(
                false,
                false,
                null,
                null,
                ordered.getOrNull(latestIndex)?.second?.timestamp,
                2,
                0,
                "insufficient_completed_bars",
            )
        }

        fun sma(index: Int, length: Int): Double = (index - length + 1..index)
            .map { ordered[it].second.close }
            .average()

        fun adverse(index: Int): Boolean {
            val close = ordered[index].second.close
            val fast = sma(index, 5)
            return if (heldDirection == "call") close < fast else close > fast
        }

        fun crossedAt(index: Int): Boolean = index >= 21 && !adverse(index - 1) && adverse(index)

        // A cross counts as false when either of the next two bars is no longer adverse
        val historyStart = maxOf(latestIndex - 60, 21)
        var priorFalseCrosses = 0
        // Stops two short of the latest bar so index + 2 exists.
        for (index in historyStart..latestIndex - 2) {
            if (crossedAt(index) &&
                (
                    !adverse(index + 1) ||
                        !adverse(index + 2)
                    )
            ) {
                priorFalseCrosses += 1
            }
        }
        // Three or more false crosses raise the follow-through needed from two bars to three.
        val requiredBars = if (priorFalseCrosses >= 3) 3 else 2
        val crossIndex = (latestIndex - requiredBars + 1..latestIndex).firstOrNull(::crossedAt)
        val fastNow = sma(latestIndex, 5)
        val fastPrevious = sma(latestIndex - 1, 5)
        val adverseSinceCross = crossIndex != null && (crossIndex..latestIndex).all(::adverse)
        // The span check lets only a cross at the window's first bar confirm: with latestIndex 30
        // and two required bars, a cross at 29 can confirm, one at 30 gives
        // awaiting_follow_through.
        val confirmed = adverseSinceCross &&
            latestIndex - (crossIndex!!) + 1 >= requiredBars &&
            if (heldDirection == "call") fastNow < fastPrevious else fastNow > fastPrevious

        return Evaluation(
            crossed = crossIndex != null,
            confirmed = confirmed,
            fastSma = sma(latestIndex, 5),
            slowSma = sma(latestIndex, 21),
            completedBarAt = ordered[latestIndex].second.timestamp,
            requiredBars = requiredBars,
            observedFalseCrosses = priorFalseCrosses,
            reason = when {
                confirmed -> "confirmed_adverse_fast_sma_cross"
                crossIndex != null -> "awaiting_follow_through"
                else -> "no_recent_adverse_cross"
            },
        )
    }
}
