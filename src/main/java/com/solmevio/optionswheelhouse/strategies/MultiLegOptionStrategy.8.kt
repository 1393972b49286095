package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max

class MultiLegOptionStrategy(
    private val client: BrokerClient,
    private val isPaperAccount: Boolean,
) : Strategy {
    private fun creditMeetsMinimums(
        credit: Double,
        width: Double,
        parameters: Map<String, String>,
    ): Boolean {
        val minimumCredit = parameters["min_credit"]?.toDoubleOrNull() ?: 0.0
        if (credit < minimumCredit) return false
        val minimumRatio = parameters["min_credit_to_width_percent"]?.toDoubleOrNull() ?: 0.0
        // A non-positive width or minimum ratio skips the ratio check. For example, a credit of
        // 1.50 on a 5.00 width is 30%, which passes a 25% minimum.
        return width <= 0 || minimumRatio <= 0 || credit / width * 100 >= minimumRatio
    }

    private fun deltaScore(row: OptionRow, target: Double, spot: Double): Double {
        val value = abs(row.delta)
        // A non-finite delta falls back to the strike's distance from spot.
        return if (value.isFinite()) abs(value - target) else abs(row.strike - spot)
    }

    /// Opening-range signal: breakout/breakdown of the first session bar,
    /// confirmed by bar volume and call/put open-interest flow, then targeted by
    /// the largest open-interest strike on the breakout side unless an alternate
    /// target price is set. With `proxy` the open-interest target is not used.
    private suspend fun openingRangeSignal(
        underlying: String,
        spot: Double,
        rows: List<OptionRow>,
        clock: BrokerClock,
        params: Map<String, String>,
        proxy: Boolean = false,
    ): FollowSignal? {
        val rangeMinutes = params["opening_range_minutes"]?.toIntOrNull() ?: 5
        // An unparseable broker timestamp falls back to local time.
        val now = runCatching { Instant.parse(clock.timestamp) }.getOrElse { Instant.now() }
        val marketTimezone = ZoneId.of("America/New_York")
        val sessionDate = ZonedDateTime.ofInstant(now, marketTimezone).toLocalDate()
        val sessionStart = sessionDate.atStartOfDay(marketTimezone).toInstant()
        val bars = client.getRecentBars(underlying, "${rangeMinutes}Min", sessionStart.toString(), now.toString())
        val sessionBars = bars.filter { bar ->
            val timestamp = runCatching { Instant.parse(bar.timestamp) }.getOrNull() ?: return@filter false
            val time = timestamp.atZone(marketTimezone)
            val minuteOfDay = time.hour * 60 + time.minute
            // Regular session 9:30 to 16:00 ET, only bars that have already closed.
            time.toLocalDate() == sessionDate &&
                minuteOfDay in 570 until 960 &&
                !timestamp.plusSeconds(rangeMinutes * 60L).isAfter(now)
        }.sortedBy { Instant.parse(it.timestamp) }
        val openingBar = sessionBars.firstOrNull() ?: return null
        // With a single closed bar the volume ratio is 1.0, below the 1.2 default.
        val latestBar = sessionBars.lastOrNull() ?: return null
        // At the 0.05% default, a high of 500 needs spot above 500.25.
        val bufferRatio = (params["breakout_buffer_percent"]?.toDoubleOrNull() ?: 0.05) / 100.0
        val breakoutVolumeRatio =
            if (openingBar.volume > 0L) latestBar.volume.toDouble() / openingBar.volume else 0.0
        val minimumBreakoutVolumeRatio = params["minimum_breakout_volume_ratio"]?.toDoubleOrNull() ?: 1.2
        if (breakoutVolumeRatio < minimumBreakoutVolumeRatio) return null
        val callInterest = rows.filter { it.type == "call" }.sumOf { it.oi.toLong() }.toDouble()
        val putInterest = rows.filter { it.type == "put" }.sumOf { it.oi.toLong() }.toDouble()
        val minimumFlowRatio = params["minimum_flow_ratio"]?.toDoubleOrNull() ?: 1.1
        val requireFlowConfirmation = (params["require_flow_confirmation"]?.toIntOrNull() ?: 1) != 0
        val direction = when {
            spot > openingBar.high * (1.0 + bufferRatio) &&
                (!requireFlowConfirmation || callInterest / max(1.0, putInterest) >= minimumFlowRatio) -> "call"
            spot < openingBar.low * (1.0 - bufferRatio) &&
                (!requireFlowConfirmation || putInterest / max(1.0, callInterest) >= minimumFlowRatio) -> "put"
            else -> return null
        }
        // Largest open interest on the breakout side targets the move.
        val alternate = params["alternate_target_price"]?.toDoubleOrNull() ?: 0.0
        // Returns null when there are no rows on the breakout side, even if an alternate target or
        // proxy is set.
        val interestTarget = rows.filter { it.type == direction }.maxByOrNull { it.oi }?.strike ?: return null
        val target: Double? = when {
            alternate > 0 -> alternate
            proxy -> null
            else -> interestTarget
        }
        // A null target (proxy with no alternate) skips the favorable-side check.
        if (target != null) {
            val favorable = if (direction == "call") target > spot else target < spot
            if (!favorable) return null
        }
        return FollowSignal(
            direction, target, interestTarget,
            openingBar.high, openingBar.low,
            spot, underlying,
        )
    }

    /// Score for picking a contract at any delta: the strike shifted by the
    /// ask-based limit price, mirrored for puts.
    private fun anyDeltaScore(row: OptionRow, type: String, parameters: Map<String, String>): Double {
        val buffer = row.ask * (1.0 + (parameters["limit_offset_percent"]?.toDoubleOrNull() ?: 0.0) / 100.0)
        // Gives the limit-adjusted break-even. A call at strike 100 with ask 2.00 and a 10% offset
        // scores 102.2. The put score is negated (-97.8) so puts rank in reverse order.
        return if (type == "call") row.strike + buffer else -(row.strike - buffer)
    }

    /// Returns why a 0DTE guardrail entry is blocked, or null when allowed:
    /// paper accounts only, SPY/QQQ only, inside the configured entry window
    /// and below the daily loss limit.
    private fun zeroDteGuardrail(
        underlying: String,
        account: BrokerAccount,
        clock: BrokerClock,
        parameters: Map<String, String>,
    ): String? {
        if (!isPaperAccount) return "0DTE Guardrail Spread is paper-only."
        if (underlying !in setOf("SPY", "QQQ")) return "Use SPY or QQQ only."
        val now = runCatching { Instant.parse(clock.timestamp) }.getOrNull() ?: return "Broker clock timestamp unavailable."
        val close = runCatching { Instant.parse(clock.nextClose) }.getOrNull() ?: return "Broker close time unavailable."
        val time = ZonedDateTime.ofInstant(now, ZoneId.of("America/New_York"))
        val minutes = time.hour * 60 + time.minute
        // Negative before 9:30 ET, so early checks fail the window.
        val afterOpen = minutes - 9 * 60 - 30
        val untilClose = ChronoUnit.MINUTES.between(now, close).toInt()
        if (afterOpen < (parameters["entry_minutes_after_open"]?.toIntOrNull() ?: 45) ||
            untilClose < (parameters["last_entry_minutes_before_close"]?.toIntOrNull() ?: 120)
        ) return "Outside the configured entry window."
        val loss = if (account.lastEquity > 0) {
            // 100000 to 99400 is 0.6%, over the 0.5% default. A gain is negative and never blocks.
            100.0 * ((account.lastEquity - account.equity) / account.lastEquity)
        } else 0.0
        if (loss >= (parameters["max_daily_loss_percent"]?.toDoubleOrNull() ?: 0.5)) {
            return "Daily account loss limit reached."
        }
        return null
    }
}
