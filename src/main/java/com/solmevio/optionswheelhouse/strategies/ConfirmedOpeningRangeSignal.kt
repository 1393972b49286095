/*
 * Decides whether the latest completed five-minute bar of today's regular session breaks out of
 * the first bar's range strongly enough to signal a long call or a long put. evaluate first runs
 * both bar lists through completedParsedBars, then applies a fixed order of gates: bar counts,
 * breakout, breakout volume, EMA and VWAP trend, freshness, relative volume, VWAP extension and
 * range extension. It returns at the first gate that fails, with a reason code and whatever
 * metrics it has computed so far. The object holds no mutable state.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/**
 * Opening-range breakout signal for long calls and long puts, confirmed by breakout volume,
 * relative volume, VWAP and EMA trend on completed 5- and 15-minute bars.
 */
object ConfirmedOpeningRangeSignal {
    private val marketZone: ZoneId = ZoneId.of("America/New_York")

    /**
     * Percent fields are in percent units, so 0.05 means 0.05% and not 5%; signalConfirmationBars
     * is raised to 2 when it is used.
     */
    data class Config(
        val breakoutBufferPercent: Double = 0.05,
        val minimumBreakoutVolumeRatio: Double = 1.20,
        val minimumRelativeVolume: Double = 1.10,
        val maxVwapExtensionPercent: Double = 2.5,
        val maxOpeningRangeExtensionRanges: Double = 1.5,
        val signalConfirmationBars: Int = 3
    )

    /**
     * direction and breakoutBoundary are set only when every gate passes; the other metrics are
     * filled in as far as evaluation reached.
     */
    data class Result(
        val direction: String? = null,
        val reason: String,
        val completedAt: String? = null,
        val relativeVolume: Double? = null,
        val extensionPercent: Double? = null,
        val extensionRanges: Double? = null,
        val breakoutBoundary: Double? = null
    )

    fun evaluate(
        fiveMinuteBars: List<StockBar>,
        fifteenMinuteBars: List<StockBar>,
        now: Instant,
        config: Config = Config()
    ): Result {
        val completedFive = fiveMinuteBars.completedParsedBars(5, now)
        val completedFifteen = fifteenMinuteBars.completedParsedBars(15, now)
        val currentDay = now.atZone(marketZone).toLocalDate()
        // Today's bars are chosen by calendar date in market time, while completedFive still holds
        // earlier days for the EMAs.
        val currentSession = completedFive.filter { (time, _) -> time.atZone(marketZone).toLocalDate() == currentDay }.map { it.second }
        if (currentSession.size < 3) {
            return Result(reason = "insufficient_completed_candles")
        }
        // Both EMAs run over every completed bar, including earlier days, so 22 bars gives the
        // 21-period EMA at least one step past its seed.
        if (completedFive.size < 22 || completedFifteen.size < 22) {
            return Result(reason = "insufficient_trend_history")
        }
        val currentFifteen = completedFifteen.filter { (time, _) -> time.atZone(marketZone).toLocalDate() == currentDay }.map { it.second }
        if (currentFifteen.isEmpty()) {
            return Result(reason = "insufficient_trend_history")
        }
        val latest = currentSession.last()
        val opening = currentSession.first()
        val breakout = latest.close
        // The opening range is the high-low span of the earliest completed five-minute bar today.
        val range = opening.high - opening.low
        if (range <= 0.0) {
            return Result(reason = "opening_range_unavailable")
        }
        // Example: an opening high of 100.00 with a 0.05% buffer gives a call boundary of 100.05.
        val callBoundary = opening.high * (1.0 + config.breakoutBufferPercent / 100.0)
        val putBoundary = opening.low * (1.0 - config.breakoutBufferPercent / 100.0)
        val direction = when {
            breakout > callBoundary -> "call"
            breakout < putBoundary -> "put"
            else -> return Result(reason = "inside_opening_range", completedAt = latest.timestamp)
        }
        // If the opening bar has zero volume the ratio is 0.0, which fails any positive minimum.
        val breakoutRatio = if (opening.volume > 0) latest.volume.toDouble() / opening.volume else 0.0
        if (breakoutRatio < config.minimumBreakoutVolumeRatio) {
            return Result(reason = "breakout_volume_not_confirmed", completedAt = latest.timestamp)
        }
        val fiveNine = ema(completedFive.map { it.second.close }, 9)
        val fiveTwentyOne = ema(completedFive.map { it.second.close }, 21)
        val fifteenNine = ema(completedFifteen.map { it.second.close }, 9)
        val fifteenTwentyOne = ema(completedFifteen.map { it.second.close }, 21)
        val volume = currentSession.sumOf { it.volume }.toDouble()
        // previousSession is today's bars without the latest one, so it always holds at least two
        // bars here; comparing the two VWAPs tests whether the latest bar pushed VWAP in the
        // breakout direction.
        val previousSession = currentSession.dropLast(1)
        val previousVolume = previousSession.sumOf { it.volume }.toDouble()
        if (volume <= 0.0 || previousVolume <= 0.0) return Result(reason = "vwap_ema_trend_not_aligned", completedAt = latest.timestamp)
        val vwap = currentSession.sumOf { ((it.high + it.low + it.close) / 3.0) * it.volume } / volume
        val previousVwap = previousSession.sumOf { ((it.high + it.low + it.close) / 3.0) * it.volume } / previousVolume
        val trendAligned = when (direction) {
            "call" -> fiveNine > fiveTwentyOne &&
                fifteenNine > fifteenTwentyOne &&
                breakout > vwap &&
                vwap > previousVwap
            else -> fiveNine < fiveTwentyOne &&
                fifteenNine < fifteenTwentyOne &&
                breakout < vwap &&
                vwap < previousVwap
        }
        if (!trendAligned) return Result(reason = "vwap_ema_trend_not_aligned", completedAt = latest.timestamp)
        // With the default of 3, the window is the last three bars of today, and the latest bar is
        // always among them.
        val recentBars = currentSession.takeLast(maxOf(2, config.signalConfirmationBars))
        fun beyondBoundary(bar: StockBar): Boolean = if (direction == "call") bar.close > callBoundary else bar.close < putBoundary
        fun touchesBoundary(bar: StockBar): Boolean = if (direction == "call") bar.low <= callBoundary else bar.high >= putBoundary
        // A fresh break is a window bar that closes beyond the boundary while the bar before it in
        // the session did not, or that is the session's first bar.
        val initialBreak = recentBars.any { bar ->
            val index = currentSession.indexOf(bar)
            beyondBoundary(bar) && (index == 0 || !beyondBoundary(currentSession[index - 1]))
        }
        // A retest is a later window bar that reaches back to the boundary intraday but still
        // closes beyond it, after an earlier window bar had already closed beyond.
        val retest = recentBars.indices.any { index ->
            index > 0 &&
                touchesBoundary(recentBars[index]) &&
                beyondBoundary(recentBars[index]) &&
                recentBars.take(index).any(::beyondBoundary)
        }
        if (!initialBreak && !retest) return Result(reason = "breakout_or_retest_not_fresh", completedAt = latest.timestamp)
        // Example: earlier bar volumes of 1000 and 2000 average 1500, so a latest volume of 1800
        // gives 1.2, which passes the 1.10 default.
        val previousAverageVolume = previousSession.map { it.volume }.average()
        val relativeVolume = if (previousAverageVolume > 0) latest.volume / previousAverageVolume else 0.0
        if (relativeVolume < config.minimumRelativeVolume) {
            return Result(reason = "relative_volume_not_confirmed", completedAt = latest.timestamp, relativeVolume = relativeVolume)
        }
        // Example: a close of 102 against a VWAP of 100 is a 2% extension, within the 2.5%
        // default.
        val extensionPercent = if (vwap > 0) abs(breakout - vwap) / vwap * 100.0 else Double.POSITIVE_INFINITY
        if (extensionPercent > config.maxVwapExtensionPercent) {
            return Result(reason = "vwap_extension_too_large", completedAt = latest.timestamp, relativeVolume = relativeVolume, extensionPercent = extensionPercent)
        }
        // Extension is measured from the buffered boundary in multiples of the opening range; a
        // call boundary of 100.05, a close of 101.55 and a range of 1.0 give 1.5, which still
        // passes because the test is strict.
        val extensionRanges = when (direction) {
            "call" -> breakout - callBoundary
            else -> putBoundary - breakout
        } / range
        if (extensionRanges > config.maxOpeningRangeExtensionRanges) {
            return Result(reason = "opening_range_extension_too_large", completedAt = latest.timestamp, relativeVolume = relativeVolume, extensionPercent = extensionPercent, extensionRanges = extensionRanges)
        }
        return Result(direction, "confirmed_opening_range_momentum", latest.timestamp, relativeVolume, extensionPercent, extensionRanges, if (direction == "call") callBoundary else putBoundary)
    }

    // Keeps bars that have fully closed by `now`, open within the regular session
    // (09:30 to 16:00 market time) and have finite prices, sorted by open time.
    private fun List<StockBar>.completedParsedBars(minutes: Long, now: Instant): List<Pair<Instant, StockBar>> =
        mapNotNull { bar ->
            val opened = runCatching { Instant.parse(bar.timestamp) }.getOrNull() ?: return@mapNotNull null
            val local = opened.atZone(marketZone).toLocalTime()
            val sessionMinute = local.hour * 60 + local.minute
            // A bar counts as completed only once its open time plus its length is at or before
            // now.
            val isCompletedBar = opened.plusSeconds(minutes * 60) <= now
            val isRegular = sessionMinute in 570 until 960
            val isFinite = bar.close.isFinite() && bar.high.isFinite() && bar.low.isFinite()
            if (isCompletedBar && isRegular && isFinite) opened to bar else null
        }.sortedBy { (opened, _) -> opened }

    /**
     * The EMA is seeded with the first value rather than an average, and alpha is 2/(period+1), so
     * period 9 gives 0.2; an empty list throws on first(), which the count checks in evaluate rule
     * out.
     */
    private fun ema(values: List<Double>, period: Int): Double {
        val alpha = 2.0 / (period + 1)
        return values.drop(1).fold(values.first()) { previous, close -> close * alpha + previous * (1.0 - alpha) }
    }
}
