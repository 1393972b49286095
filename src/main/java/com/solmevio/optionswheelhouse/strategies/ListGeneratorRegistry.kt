/*
 * Keeps a fixed, ordered list of scanner metadata and hands out scanner instances that
 * StrategyScannerFactory builds for a given BrokerClient. The metadata is static and needs no
 * client, while getAll and getById need a client and go through the factory on every call. Nothing
 * in this object checks that a metadata id matches the id of a generated ListGenerator, so the two
 * lists are kept in step by hand.
 */
package com.solmevio.optionswheelhouse.strategies

/**
 * Central access point for all scanner implementations.
 */
object ListGeneratorRegistry {
    /**
     * getMetadata returns entries in this order. All 19 ids are distinct, and each
     * requiredProductId is "scan:" plus the id, with one exception:
     * confirmed-opening-range-momentum carries "scan:follow-the-money", the same value as the
     * follow-the-money entry. No entry has a null requiredProductId.
     */
    val scannerMetadata = listOf(
        ListGeneratorMetadata("most-active", "Top 10 most active", "Generates a list of the top 10 most active symbols.", "scan:most-active"),
        ListGeneratorMetadata("long-call", "Top 10 Call Buy/Sell Candidates", "Scans for liquid bullish call opportunities.", "scan:long-call"),
        ListGeneratorMetadata("long-put", "Top 10 Put Buy/Sell Candidates", "Scans for liquid bearish put opportunities.", "scan:long-put"),
        ListGeneratorMetadata(
            "fade-4h-30m",
            "Top 10 4-Hour Stretch / 30-Minute Confirmation Watchlist",
            "Finds stretched symbols with a liquid option in the fade direction.",
            "scan:fade-4h-30m"
        ),
        ListGeneratorMetadata("confirmed-opening-range-momentum", "Confirmed Opening Range Momentum Candidates", "Requires a fresh completed opening-range signal, trend alignment, option flow, and liquidity.", "scan:follow-the-money"),
        ListGeneratorMetadata("ema-vwap-call", "Top 10 Bullish EMA 9/21 + VWAP Call Candidates", "Requires a fresh bullish EMA 9/21 crossover above VWAP, relative volume, controlled extension, and liquid calls.", "scan:ema-vwap-call"),
        ListGeneratorMetadata("ema-vwap-put", "Top 10 Bearish EMA 9/21 + VWAP Put Candidates", "Requires a fresh bearish EMA 9/21 crossover below VWAP, relative volume, controlled extension, and liquid puts.", "scan:ema-vwap-put"),
        ListGeneratorMetadata("follow-the-money", "Top 10 Follow The Money Candidates", "Ranks liquid options when same-side open interest and strike room support the direction.", "scan:follow-the-money"),
        ListGeneratorMetadata("trend-stock", "Top 10 Rising Symbols", "Scans for stocks in a sustained uptrend.", "scan:trend-stock"),
        ListGeneratorMetadata("zero-dte-guardrail-spread", "0DTE Guardrail Candidates", "Scans for high-probability intraday income spreads.", "scan:zero-dte-guardrail-spread"),
        ListGeneratorMetadata("short-strangles", "Top 10 Short Strangles", "Scans for neutral volatility-rich strangles.", "scan:short-strangles"),
        ListGeneratorMetadata("iron-condors", "Top 10 Iron Condors", "Scans for balanced risk income spreads.", "scan:iron-condors"),
        ListGeneratorMetadata("put-credit-spreads", "Top 10 Put Credit Spreads (OTM)", "Scans for bullish credit spreads.", "scan:put-credit-spreads"),
        ListGeneratorMetadata("covered-calls", "Top 10 Covered Calls", "Scans for income opportunities on owned shares.", "scan:covered-calls"),
        ListGeneratorMetadata("cash-secured-puts", "Top 10 Cash-Secured Puts", "Scans for discount entry or income opportunities.", "scan:cash-secured-puts"),
        ListGeneratorMetadata("calendar-spreads", "Top 10 Calendar Spreads", "Scans for time-decay focused spreads.", "scan:calendar-spreads"),
        ListGeneratorMetadata("protective-collar", "Top 10 Protective Collars", "Scans for hedged share positions.", "scan:protective-collar"),
        ListGeneratorMetadata("poor-mans-covered-call", "Top 10 Poor Man's Covered Calls", "Scans for leveraged long-term income.", "scan:poor-mans-covered-call"),
        ListGeneratorMetadata("broken-wing-butterfly", "Top 10 Broken-Wing Butterflies", "Scans for high-reward, low-risk directional income.", "scan:broken-wing-butterfly"),
    )

    /**
     * The registry keeps no cache, so each call returns whatever the factory builds for this
     * client.
     */
    fun getAll(client: BrokerClient): List<ListGenerator> {
        return StrategyScannerFactory.createAll(client)
    }

    fun getById(id: String, client: BrokerClient): ListGenerator? {
        // getAll runs again on each lookup, and the factory's whole list is searched in order. For
        // example, "long-put" returns the first generator whose id equals it. An unknown or empty
        // id gives null, and when ids repeat, the earliest in factory order wins.
        return getAll(client).firstOrNull { it.id == id }
    }

    /**
     * Returns the same read-only list on every call, with no client or factory involved.
     */
    fun getMetadata(): List<ListGeneratorMetadata> {
        return scannerMetadata
    }

    /**
     * Same list as [getMetadata]; the JVM name keeps it apart from the scannerMetadata getter.
     */
    @JvmName("scannerMetadataList")
    fun getScannerMetadata(): List<ListGeneratorMetadata> = getMetadata()
}
