/*
 * Turns a strategy id string into a Strategy built on the given broker client, passing each
 * constructor only the settings it accepts. Ids not named directly are matched against the
 * multi-leg structures, and null is returned when nothing matches.
 */
package com.solmevio.optionswheelhouse.strategies

object StrategyFactory {
    fun create(
        id: String,
        client: BrokerClient,
        requireApproval: Boolean,
        maxContracts: Int,
        isPaperAccount: Boolean
    ): Strategy? = when (id) {
        "long-put" -> LongOptionStrategy(client, LongOptionStrategy.Kind.PUT, requireApproval, maxContracts)
        "long-call" -> LongOptionStrategy(client, LongOptionStrategy.Kind.CALL, requireApproval, maxContracts)
        "wheel" -> WheelStrategy(client, requireApproval, maxContracts)
        "confirmed-opening-range-momentum" -> ConfirmedOpeningRangeStrategy(client, requireApproval, isPaperAccount)
        "trend-stock" -> TrendStockStrategy(client, requireApproval)
        "fade-4h-30m" -> FadeStrategy(client, requireApproval, maxContracts, isPaperAccount)
        else -> MultiLegOptionStrategy.Structure.values().firstOrNull { it.id == id }?.let {
            // The first structure whose id equals the requested id is used; maxContracts is not
            // passed to this strategy.
            MultiLegOptionStrategy(client, it, requireApproval, isPaperAccount)
        }
    }
}
