/*
 * Decides whether an open momentum option position should be exited, returning a reason string or
 * null to hold. checkExit reads its thresholds from a string map and falls back to defaults when a
 * key is missing or unparseable. It derives drawdown, peak profit, IV drop and an opening-range
 * break from the metrics, then tests the exit rules in a fixed priority order.
 */
package com.solmevio.optionswheelhouse.strategies

object MomentumMonitor {
    data class MomentumMetrics(
        val highWaterMark: Double,
        val entryMark: Double,
        val currentMark: Double,
        val entryIv: Double,
        val currentIv: Double,
        val currentDelta: Double,
        val spot: Double,
        val openingHigh: Double,
        val openingLow: Double,
        val minutesToClose: Int,
        val direction: String
    )

    fun checkExit(metrics: MomentumMetrics, parameters: Map<String, String>): String? {
        val trailingStopPct = parameters["trailing_stop_percent"]?.toDoubleOrNull() ?: 20.0
        val trailingActivationProfitPct = parameters["trailing_activation_profit_percent"]?.toDoubleOrNull() ?: 0.0
        val minExitDelta = parameters["minimum_exit_delta"]?.toDoubleOrNull() ?: 0.15
        val maxIvDropPct = parameters["maximum_iv_drop_percent"]?.toDoubleOrNull() ?: 25.0
        val reversalBufferPct = parameters["reversal_buffer_percent"]?.toDoubleOrNull() ?: 0.0
        val exitMinutesBeforeClose = parameters["exit_minutes_before_close"]?.toIntOrNull() ?: 45

        val currentDrawdownPct = if (metrics.highWaterMark > 0) ((metrics.highWaterMark - metrics.currentMark) / metrics.highWaterMark) * 100.0 else 0.0
        val peakProfitPct = if (metrics.entryMark > 0) ((metrics.highWaterMark - metrics.entryMark) / metrics.entryMark) * 100.0 else 0.0
        /**
         * The trailing stop arms only once peak profit reaches the activation level; for example,
         * entry 2.00 and high 2.50 give 25% peak profit.
         */
        val trailingStopReady = trailingStopPct > 0 && peakProfitPct >= trailingActivationProfitPct
        val ivDropPct = if (metrics.entryIv > 0) ((metrics.entryIv - metrics.currentIv) / metrics.entryIv) * 100.0 else 0.0

        /**
         * Any direction other than "call" is treated as a put and measured against the opening low
         * raised by the buffer percent.
         */
        val reversalBuffer = if (metrics.direction == "call") metrics.openingHigh * (1.0 - reversalBufferPct / 100.0) else metrics.openingLow * (1.0 + reversalBufferPct / 100.0)
        val openingRangeBroke = if (metrics.direction == "call") metrics.spot < reversalBuffer else metrics.spot > reversalBuffer

        /**
         * The first match wins, so end_of_day beats every other rule, and opening_range_reversal
         * is checked only while the trailing stop is not armed.
         */
        return when {
            metrics.minutesToClose <= exitMinutesBeforeClose -> "end_of_day"
            trailingStopReady && currentDrawdownPct >= trailingStopPct -> "trailing_stop"
            !trailingStopReady && openingRangeBroke -> "opening_range_reversal"
            kotlin.math.abs(metrics.currentDelta) < minExitDelta -> "delta_reversal"
            ivDropPct >= maxIvDropPct -> "iv_crush"
            else -> null
        }
    }
}
