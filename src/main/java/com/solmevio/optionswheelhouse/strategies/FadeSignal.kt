/*
 * Detects a fade setup: the latest completed four-hour close is stretched far from its recent
 * mean, and a thirty-minute candle then sweeps the prior range and closes back against the
 * stretch. aggregateFourHourBars rolls thirty-minute bars into two regular-session buckets per
 * day. evaluate filters both series through completed, computes a z-score on four-hour closes,
 * rejects stale thirty-minute bars, and then tests the reversal candle. Each early exit returns a
 * no_trade Result whose reason names the failed check and which carries whatever diagnostics were
 * already computed.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object FadeSignal {
    data class Config(
        val stretchLookbackBars: Int = 20,
        val minimumStretchZScore: Double = 2.0,
        val confirmationLookbackBars: Int = 6,
        val minimumReclaimPercent: Double = 15.0,
        val maxSignalAgeMinutes: Double = 45.0
    )

    data class Result(
        val decision: String,
        val reason: String,
        val direction: String? = null,
        val fadeDirection: String? = null,
        val zScore: Double? = null,
        val signalAgeMinutes: Double? = null
    )

    private val marketZone: ZoneId = ZoneId.of("America/New_York")

    /**
     * Bars are grouped by Eastern date plus a morning or afternoon flag, so each day yields at
     * most two aggregates. The morning bucket spans 9:30–13:30 (four hours) and the afternoon
     * bucket spans 13:30–16:00 (2.5 hours).
     */
    fun aggregateFourHourBars(thirtyMinuteBars: List<StockBar>): List<StockBar> {
        return thirtyMinuteBars
            .mapNotNull { bar ->
                val timestamp = runCatching { Instant.parse(bar.timestamp) }.getOrNull()
                    ?: return@mapNotNull null
                val eastern = timestamp.atZone(marketZone)
                val minute = eastern.hour * 60 + eastern.minute
                // Minutes since midnight are compared, so 9:30 is 570 and 16:00 is 960. A bar
                // stamped 15:30 (930) is kept and one stamped 16:00 is dropped.
                if (minute < 9 * 60 + 30 || minute >= 16 * 60) return@mapNotNull null
                // Regular session is split into a morning bucket (before 13:30) and an afternoon bucket
                Triple(eastern.toLocalDate().toString(), minute < 13 * 60 + 30, timestamp to bar)
            }
            .groupBy { it.first to it.second }
            .map { (_, groupedWithPeriod) ->
                val grouped = groupedWithPeriod.map { it.third }
                // Sorting by the parsed Instant means open comes from the earliest bar and close
                // from the latest, whatever the input order.
                val sorted = grouped.sortedBy { it.first }
                val firstBar = sorted.first().second
                val lastBar = sorted.last().second
                StockBar(
                    close = lastBar.close,
                    high = sorted.maxOf { it.second.high },
                    low = sorted.minOf { it.second.low },
                    volume = sorted.sumOf { it.second.volume },
                    timestamp = firstBar.timestamp,
                    open = firstBar.open
                )
            }
            .sortedBy { it.timestamp }
    }

    fun evaluate(
        fourHourBars: List<StockBar>,
        thirtyMinuteBars: List<StockBar>,
        now: Instant,
        config: Config = Config()
    ): Result {
        // Config values are clamped to floors here, but maxSignalAgeMinutes is used as given.
        val stretchLookback = max(10, config.stretchLookbackBars)
        val confirmationLookback = max(2, config.confirmationLookbackBars)
        val minimumZ = max(0.5, config.minimumStretchZScore)
        val minimumReclaim = max(0.0, config.minimumReclaimPercent)
        // The 240-minute duration also applies to afternoon aggregates, so one stamped 13:30
        // counts as completed only from 17:30.
        val completedFourHour = completed(fourHourBars, 240, now)
        val completedThirtyMinute = completed(thirtyMinuteBars, 30, now)

        // One extra thirty-minute bar is needed because the last bar is the reaction and the rest
        // form the prior range. With the default of 6, seven bars are required.
        if (completedFourHour.size < stretchLookback || completedThirtyMinute.size < confirmationLookback + 1) {
            return Result("no_trade", "insufficient_completed_bars")
        }

        val fourHourReference = completedFourHour.takeLast(stretchLookback).map { it.close }
        val mean = fourHourReference.average()
        // This is the population variance, dividing by n rather than n-1.
        val variance = fourHourReference.sumOf { (it - mean) * (it - mean) } / fourHourReference.size
        val standardDeviation = sqrt(variance)
        if (standardDeviation <= 0 || !standardDeviation.isFinite()) {
            return Result("no_trade", "flat_four_hour_reference")
        }

        // The latest close is part of the reference window itself. With mean 100, deviation 2 and
        // last close 104, z is 2.0, which meets the default minimum and gives a down fade.
        val zScore = (completedFourHour.last().close - mean) / standardDeviation
        val fadeDirection = when {
            zScore >= minimumZ -> "down"
            zScore <= -minimumZ -> "up"
            else -> return Result("no_trade", "four_hour_not_stretched", zScore = zScore)
        }

        val reactionWindow = completedThirtyMinute.takeLast(confirmationLookback + 1)
        val reaction = reactionWindow.last()
        val priorReference = reactionWindow.dropLast(1)
        // Age is measured from the bar's end, its start plus 30 minutes. A bar starting 10:00
        // evaluated at 10:45 is 15 minutes old.
        val signalAgeMinutes = Duration.between(
            Instant.parse(reaction.timestamp).plus(Duration.ofMinutes(30)),
            now
        ).toMillis() / 60_000.0
        if (signalAgeMinutes > config.maxSignalAgeMinutes) {
            return Result(
                decision = "no_trade",
                reason = "thirty_minute_signal_stale",
                fadeDirection = fadeDirection,
                zScore = zScore,
                signalAgeMinutes = signalAgeMinutes
            )
        }

        // The floor keeps the reclaim division finite when high equals low.
        val candleRange = max(0.000001, reaction.high - reaction.low)
        val body = reaction.close - reaction.open
        val confirmedReversal = when (fadeDirection) {
            "down" -> {
                // Matching the prior high exactly counts as a sweep.
                val sweptHigh = reaction.high >= priorReference.maxOf { it.high }
                val bearishClose = body < 0
                // Reclaim is the share of the range given back from the extreme. With high 105,
                // low 100 and close 102, it is 60%.
                val reclaim = ((reaction.high - reaction.close) / candleRange) * 100
                sweptHigh && bearishClose && reclaim >= minimumReclaim
            }
            else -> {
                val sweptLow = reaction.low <= priorReference.minOf { it.low }
                val bullishClose = body > 0
                val reclaim = ((reaction.close - reaction.low) / candleRange) * 100
                sweptLow && bullishClose && reclaim >= minimumReclaim
            }
        }

        return Result(
            decision = if (confirmedReversal) "trade" else "no_trade",
            reason = if (confirmedReversal) {
                "stretch_and_failure_confirmed"
            } else {
                "thirty_minute_failure_not_confirmed"
            },
            direction = if (confirmedReversal) {
                // An upward fade maps to call and a downward fade to put.
                if (fadeDirection == "up") "call" else "put"
            } else null,
            fadeDirection = fadeDirection,
            zScore = zScore,
            signalAgeMinutes = signalAgeMinutes
        )
    }

    /**
     * Drops bars whose timestamp fails to parse, that end after now, or that have non-finite
     * prices. A bar ending exactly at now is kept. The result is ordered by parsed time.
     */
    private fun completed(bars: List<StockBar>, minutes: Long, now: Instant): List<StockBar> {
        return bars.mapNotNull { bar ->
            val timestamp = runCatching { Instant.parse(bar.timestamp) }.getOrNull()
                ?: return@mapNotNull null
            val finishedAt = timestamp.plus(Duration.ofMinutes(minutes))
            if (finishedAt > now) return@mapNotNull null
            if (listOf(bar.open, bar.high, bar.low, bar.close).any { !it.isFinite() }) {
                return@mapNotNull null
            }
            timestamp to bar
        }.sortedBy { it.first }.map { it.second }
    }
}
