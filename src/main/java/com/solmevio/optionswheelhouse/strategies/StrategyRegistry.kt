/*
 * Holds a fixed catalog of strategy entries and turns each entry into a StrategyMetadata record
 * once, when the object is initialized. Each record's required product ID is built from the
 * entry's entitlement ID, and its parameter definitions come from WindowsOptionParity, keyed by
 * the strategy id. Callers read the whole list through strategies, or look up one record with
 * getById.
 */
package com.solmevio.optionswheelhouse.strategies

object StrategyRegistry {
    /**
     * entitlementId defaults to the entry's own id, so only entries that share another strategy's
     * entitlement need to set it.
     */
    private data class Entry(
        val id: String,
        val name: String,
        val description: String,
        val entitlementId: String = id,
    )

    /**
     * Every id in this list is distinct, and strategies keeps this order, so getById's first match
     * is the only match.
     */
    private val catalog = listOf(
        Entry("wheel", "Wheel Strategy", "Cash-secured puts and covered calls with monitored option exits."),
        Entry(
            "long-call",
            "Buy Call, Monitor, Then Sell",
            "Buy one liquid call in a confirmed uptrend, monitor it, then sell to close at the configured target, stop, or time exit.",
        ),
        Entry(
            "long-put",
            "Buy Put, Monitor, Then Sell",
            "Buy one liquid put in a confirmed downtrend, monitor it, then sell to close at the configured target, stop, or time exit.",
        ),
        Entry(
            "fade-4h-30m",
            "Fade the 4-Hour / 30-Minute Move",
            "Buy a call or put after a completed 4-hour stretch and a completed 30-minute failed-extreme confirmation.",
        ),
        Entry(
            "follow-the-money",
            "Follow The Money — Opening Range Long Option",
            "Buy a liquid directional option after an opening-range breakout and same-side option-interest confirmation.",
        ),
        Entry(
            "xsp-follow-the-money",
            "XSP Follow The Money — SPY Proxy",
            "Trade XSP options while SPY supplies the opening-range direction and reversal reference.",
            entitlementId = "follow-the-money",
        ),
        Entry(
            "confirmed-opening-range-momentum",
            "Confirmed Opening Range Momentum",
            "Trade a long option after a fresh completed-bar breakout or retest, trend and flow confirmation.",
            entitlementId = "follow-the-money",
        ),
        Entry(
            "trend-stock",
            "Buy Rising Symbols, Monitor, Then Sell",
            "Buy shares only after a sustained uptrend passes momentum and reversal guardrails, then monitor and sell at the configured exit.",
        ),
        Entry(
            "zero-dte-guardrail-spread",
            "0DTE Guardrail Spread",
            "A paper-only, same-day defined-risk credit spread that follows the intraday trend and defaults to no trade when guardrails fail.",
        ),
        Entry("short-strangles", "Short Strangles", "Sell an OTM put and call at the same expiration for a net credit (undefined risk)."),
        Entry("iron-condors", "Iron Condors", "Sell an OTM put spread and OTM call spread at one expiration for a defined-risk credit."),
        Entry("put-credit-spreads", "Put Credit Spreads (OTM)", "Sell an OTM put and buy a lower-strike put at the same expiration for a defined-risk credit."),
        Entry("covered-calls", "Covered Calls", "Sell one OTM call per 100 owned shares."),
        Entry("cash-secured-puts", "Cash-Secured Puts", "Sell an OTM put while reserving enough cash for assignment."),
        Entry("calendar-spreads", "Calendar Spreads", "Sell a near-term option and buy a farther-term option at the same strike for a net debit."),
        Entry("protective-collar", "Protective Collar", "Protect 100 owned shares with a long put while financing part of the cost with a short call."),
        Entry("poor-mans-covered-call", "Poor Man's Covered Call", "Buy a deep-ITM long-dated call and sell a nearer OTM call against it for a net debit."),
        Entry("broken-wing-butterfly", "Broken-Wing Butterfly", "Combine one long, two short, and one farther long option with unequal wing widths for asymmetric defined risk."),
    )

    /**
     * The list is built eagerly, once per object initialization. For example, "wheel" gets
     * requiredProductId "strategy:wheel", while "xsp-follow-the-money" gets
     * "strategy:follow-the-money" from its overridden entitlementId. That override means it and
     * "confirmed-opening-range-momentum" require the same product as "follow-the-money".
     */
    val strategies: List<StrategyMetadata> = catalog.map { entry ->
        StrategyMetadata(
            id = entry.id,
            name = entry.name,
            description = entry.description,
            requiredProductId = "strategy:${entry.entitlementId}",
            parameterDefinitions = WindowsOptionParity.parameterDefinitions(entry.id),
        )
    }

    /**
     * Does a linear scan by exact, case-sensitive id match. It returns null for any id not in the
     * catalog, including an empty string.
     */
    fun getById(id: String): StrategyMetadata? = strategies.find { it.id == id }
}
