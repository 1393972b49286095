/*
 * Builds every list generator and hands each one the same BrokerClient instance. Four entries use
 * their own generator classes. The other fifteen are GenericStrategyScanner instances set up only
 * by strings: an id, a display title, a description and a key. The result is a read-only List
 * whose order is the order written in the call.
 */
package com.solmevio.optionswheelhouse.strategies

object StrategyScannerFactory {

    /**
     * Each call constructs new generator objects, so repeated calls return separate instances.
     * Nothing is cached in this object between calls.
     */
    fun createAll(client: BrokerClient): List<ListGenerator> {
        // In every GenericStrategyScanner entry the last argument is "scan:" followed by that
        // entry's id; for example, "long-call" gives "scan:long-call". All fifteen entries follow
        // this pairing, and their ids are all distinct.
        return listOf(
            MostActiveListGenerator(client),
            GenericStrategyScanner(client, "long-call", "Top 10 Call Buy/Sell Candidates", "Scans for liquid bullish call opportunities.", "scan:long-call"),
            GenericStrategyScanner(client, "long-put", "Top 10 Put Buy/Sell Candidates", "Scans for liquid bearish put opportunities.", "scan:long-put"),
            FadeListGenerator(client),
            ConfirmedOpeningRangeListGenerator(client),
            GenericStrategyScanner(client, "ema-vwap-call", "Top 10 Bullish EMA 9/21 + VWAP Call Candidates", "Fresh bullish EMA 9/21 crossover above VWAP with liquidity confirmation.", "scan:ema-vwap-call"),
            GenericStrategyScanner(client, "ema-vwap-put", "Top 10 Bearish EMA 9/21 + VWAP Put Candidates", "Fresh bearish EMA 9/21 crossover below VWAP with liquidity confirmation.", "scan:ema-vwap-put"),
            FollowTheMoneyListGenerator(client),
            GenericStrategyScanner(client, "trend-stock", "Top 10 Rising Symbols", "Scans for stocks in a sustained uptrend.", "scan:trend-stock"),
            GenericStrategyScanner(client, "zero-dte-guardrail-spread", "0DTE Guardrail Candidates", "Scans for high-probability intraday income spreads.", "scan:zero-dte-guardrail-spread"),
            GenericStrategyScanner(client, "short-strangles", "Top 10 Short Strangles", "Scans for neutral volatility-rich strangles.", "scan:short-strangles"),
            GenericStrategyScanner(client, "iron-condors", "Top 10 Iron Condors", "Scans for balanced risk income spreads.", "scan:iron-condors"),
            GenericStrategyScanner(client, "put-credit-spreads", "Top 10 Put Credit Spreads (OTM)", "Scans for bullish credit spreads.", "scan:put-credit-spreads"),
            GenericStrategyScanner(client, "covered-calls", "Top 10 Covered Calls", "Scans for income opportunities on owned shares.", "scan:covered-calls"),
            GenericStrategyScanner(client, "cash-secured-puts", "Top 10 Cash-Secured Puts", "Scans for discount entry or income opportunities.", "scan:cash-secured-puts"),
            GenericStrategyScanner(client, "calendar-spreads", "Top 10 Calendar Spreads", "Scans for time-decay focused spreads.", "scan:calendar-spreads"),
            GenericStrategyScanner(client, "protective-collar", "Top 10 Protective Collars", "Scans for hedged share positions.", "scan:protective-collar"),
            GenericStrategyScanner(client, "poor-mans-covered-call", "Top 10 Poor Man's Covered Calls", "Scans for leveraged long-term income.", "scan:poor-mans-covered-call"),
            GenericStrategyScanner(client, "broken-wing-butterfly", "Top 10 Broken-Wing Butterflies", "Scans for high-reward, low-risk directional income.", "scan:broken-wing-butterfly")
        )
    }
}
