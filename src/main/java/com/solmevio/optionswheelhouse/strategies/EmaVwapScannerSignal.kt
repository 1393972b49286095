/*
 * Scores or rejects a bullish or bearish stock setup using 5-minute and 15-minute bars. `analyze`
 * keeps only completed regular-session bars and sorts them by open time. From those it derives two
 * EMAs, today's VWAP and its change, relative volume, distance from VWAP and any recent EMA
 * crosses. `evaluateDetailed` runs the gates in a fixed order and returns the first failing
 * reason, or a score if every gate passes; `evaluate` keeps only that score. The only shared state
 * is the market zone and the session bounds.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/**
 * EMA/VWAP direction signal from completed 5-minute and 15-minute stock bars.
 */
object EmaVwapScannerSignal {

    /**
     * `evaluateDetailed` fills exactly one of `score` or `rejection`.
     */
    data class Decision(
        val score: Double? = null,
        val rejection: String? = null
    )

    private data class Analysis(
        val close: Double,
        val ema9: Double,
        val ema21: Double,
        val vwap: Double,
        val vwapSlope: Double,
        val relativeVolume: Double,
        val extensionPercent: Double,
        val crossoverPercent: Double,
        val recentCrosses: Set<Int>
    )

    /**
     * Returns null whenever `evaluateDetailed` rejects, so callers lose the reason.
     */
    fun evaluate(
        fiveBars: List<StockBar>,
        fifteenBars: List<StockBar>,
        now: Instant,
        bullish: Boolean
    ): Double? = evaluateDetailed(fiveBars, fifteenBars, now, bullish).score

    fun evaluateDetailed(
        fiveBars: List<StockBar>,
        fifteenBars: List<StockBar>,
        now: Instant,
        bullish: Boolean
    ): Decision {
        // If a frame fails to analyze, the result names that frame; the five-minute frame is
        // checked first.
        val fastFrame = analyze(fiveBars, now, durationMinutes = 5) ?: return Decision(rejection = "ema_vwap_five_minute_data")
        val slowFrame = analyze(fifteenBars, now, durationMinutes = 15) ?: return Decision(rejection = "ema_vwap_fifteen_minute_data")
        // Multiplying by the sign lets the same inequalities serve both sides; a difference of
        // exactly zero counts as failing.
        val direction = if (bullish) 1 else -1

        // Only the first failing check is reported, so reordering these branches changes which
        // reason callers see.
        val rejection = when {
            direction * (fastFrame.ema9 - fastFrame.ema21) <= 0.0 -> "ema_vwap_five_minute_trend"
            direction * (fastFrame.close - fastFrame.vwap) <= 0.0 -> "ema_vwap_price_vwap"
            direction * fastFrame.vwapSlope <= 0.0 -> "ema_vwap_vwap_slope"
            direction * (slowFrame.ema9 - slowFrame.ema21) <= 0.0 -> "ema_vwap_fifteen_minute_trend"
            // Requires an EMA cross in the trade's direction on one of today's last two completed
            // bars.
            direction !in fastFrame.recentCrosses -> "ema_vwap_recent_cross"
            // A missing volume baseline yields 0.0 here, so it always rejects.
            fastFrame.relativeVolume < 1.1 -> "ema_vwap_relative_volume"
            fastFrame.extensionPercent > 2.5 -> "ema_vwap_extension"
            else -> null
        }
        if (rejection != null) return Decision(rejection = rejection)

        // Example: crossover 0.2% gives 20, relative volume 1.5 gives 7.5, extension 1.0 subtracts
        // 1, and a slope of 0.05 at close 100 adds 0.05, for a score of 26.55.
        return Decision(
            score = fastFrame.crossoverPercent * 100.0 +
                fastFrame.relativeVolume * 5.0 -
                fastFrame.extensionPercent +
                abs(fastFrame.vwapSlope / fastFrame.close) * 100.0
        )
    }

    private fun analyze(
        rawBars: List<StockBar>,
        now: Instant,
        durationMinutes: Long
    ): Analysis? {
        // Bars with unparseable timestamps are dropped. A bar is kept if it opened from 9:30 ET up
        // to but not including 16:00 ET, and only once its full duration has passed; for example,
        // the 15:55 five-minute bar counts once `now` reaches 16:00.
        val bars = rawBars.mapNotNull { bar ->
            val opened = runCatching { Instant.parse(bar.timestamp) }.getOrNull()
                ?: return@mapNotNull null
            val etTime = opened.atZone(marketZone).toLocalTime()
            val minutes = etTime.hour * 60 + etTime.minute
            val valid = minutes in regularOpen until regularClose &&
                // Bar timestamps are the bar open; only bars already closed may be used.
                !opened.plusSeconds(durationMinutes * 60).isAfter(now) &&
                bar.close.isFinite() &&
                bar.high.isFinite() &&
                bar.low.isFinite() &&
                bar.volume >= 0
            if (valid) opened to bar else null
        }.sortedBy { it.first }

        // "Today" is the ET calendar date of `now`, not of the latest bar.
        val currentDay = now.atZone(marketZone).toLocalDate()
        val todayBars = bars.filter { (opened, _) -> opened.atZone(marketZone).toLocalDate() == currentDay }

        // EMA(21) warmup plus recent crosses require historical context.
        if (bars.size < 22 || todayBars.isEmpty()) return null

        // Smoothing uses 2/(n+1) for n = 9 and n = 21. Each series is seeded with the first close
        // and runs across all days, not just today.
        val fastAlpha = 2.0 / 10.0
        val slowAlpha = 2.0 / 22.0
        val fastValues = mutableListOf<Double>()
        val slowValues = mutableListOf<Double>()
        bars.forEachIndexed { index, (_, bar) ->
            fastValues += if (index == 0) bar.close else bar.close * fastAlpha + fastValues.last() * (1.0 - fastAlpha)
            slowValues += if (index == 0) bar.close else bar.close * slowAlpha + slowValues.last() * (1.0 - slowAlpha)
        }

        val todayIndices = bars.indices.filter { index ->
            bars[index].first.atZone(marketZone).toLocalDate() == currentDay
        }
        // An index of 0 has no predecessor to compare with. The predecessor may be the previous
        // session's last bar.
        val completedCrossIndices = todayIndices.takeLast(2).filter { it > 0 }
        val recentCrosses = completedCrossIndices.mapNotNull { index ->
            when {
                fastValues[index] > slowValues[index] && fastValues[index - 1] <= slowValues[index - 1] -> 1
                fastValues[index] < slowValues[index] && fastValues[index - 1] >= slowValues[index - 1] -> -1
                else -> null
            }
        }.toSet()

        fun weightedSum(values: List<Pair<Instant, StockBar>>): Double = values.sumOf { (_, bar) ->
            ((bar.high + bar.low + bar.close) / 3.0) * bar.volume
        }
        val todayVolume = todayBars.sumOf { it.second.volume }.toDouble()
        val priorVolume = todayBars.dropLast(1).sumOf { it.second.volume }.toDouble()
        // Zero volume today makes VWAP undefined, so the whole frame is rejected.
        if (todayVolume <= 0.0) return null

        val vwap = weightedSum(todayBars) / todayVolume
        // Prior VWAP excludes today's last bar. When no earlier bar today has volume, it falls
        // back to the previous session's full-day VWAP. If that session also has no volume, it
        // falls back to the current VWAP, which makes the slope zero and fails the slope gate.
        val priorVwap = when {
            priorVolume > 0.0 -> weightedSum(todayBars.dropLast(1)) / priorVolume
            else -> {
                val previousDay = bars
                    .filter { (time, _) -> time.atZone(marketZone).toLocalDate() != currentDay }
                    .maxByOrNull { (time, _) -> time }
                    ?.first
                    ?.atZone(marketZone)
                    ?.toLocalDate()
                val previousDayBars = bars.filter { (time, _) ->
                    time.atZone(marketZone).toLocalDate() == previousDay
                }
                val previousVolume = previousDayBars.sumOf { it.second.volume }.toDouble()
                if (previousVolume > 0.0) weightedSum(previousDayBars) / previousVolume else vwap
            }
        }

        val current = todayBars.last().second
        val priorBarsToday = todayBars.dropLast(1)
        // Relative volume compares the latest bar with today's earlier bars. For a session's first
        // bar, it uses bars from earlier days that opened at the same clock time.
        val baselineVolumes = if (priorBarsToday.isNotEmpty()) {
            priorBarsToday.map { it.second.volume.toDouble() }
        } else {
            // On the first complete bar of a session, compare with the same time on earlier days.
            val openedAt = todayBars.last().first.atZone(marketZone).toLocalTime()
            bars.filter { (time, _) ->
                time.atZone(marketZone).toLocalDate() != currentDay &&
                    time.atZone(marketZone).toLocalTime() == openedAt
            }.map { it.second.volume.toDouble() }
        }
        // The average of an empty list is NaN, which the finiteness check below treats as having
        // no baseline.
        val baselineAverage = baselineVolumes.average()
        val relativeVolume = if (baselineAverage.isFinite() && baselineAverage > 0.0) {
            current.volume / baselineAverage
        } else {
            0.0
        }
        // A non-positive VWAP gives infinite extension, which always fails the 2.5% gate.
        val extension = if (vwap > 0.0) {
            abs(current.close - vwap) / vwap * 100.0
        } else {
            Double.POSITIVE_INFINITY
        }

        // `vwapSlope` is a raw price difference, not a rate per bar. `crossoverPercent` is the EMA
        // gap as a percentage of the latest close.
        return Analysis(
            close = current.close,
            ema9 = fastValues.last(),
            ema21 = slowValues.last(),
            vwap = vwap,
            vwapSlope = vwap - priorVwap,
            relativeVolume = relativeVolume,
            extensionPercent = extension,
            crossoverPercent = abs(fastValues.last() - slowValues.last()) / current.close * 100.0,
            recentCrosses = recentCrosses
        )
    }

    /**
     * Session bounds are in minutes after midnight ET, with the open inclusive and the close
     * exclusive.
     */
    private val marketZone = ZoneId.of("America/New_York")
    private const val regularOpen = 9 * 60 + 30 // 9:30 AM ET
    private const val regularClose = 16 * 60    // 4:00 PM ET
}
