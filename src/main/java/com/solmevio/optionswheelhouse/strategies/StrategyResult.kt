package com.solmevio.optionswheelhouse.strategies

/**
 * Returns strategy execution status and emitted events.
 *
 * @property status Execution status.
 * @property events Events emitted by the strategy run.
 * @property error Optional failure message.
 */
data class StrategyResult(
    val status: String,
    val events: List<StrategyEvent>,
    val error: String? = null,
)
