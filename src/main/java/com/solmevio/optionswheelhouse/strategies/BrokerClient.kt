/*
 * Declares the suspending broker calls that strategies make. Account, clock, positions and orders
 * feed the guardrails. Contracts, snapshots, quotes and bars feed pricing and trend checks, and
 * orders go out as either a single leg or several legs. Every member suspends, so it must be
 * called from a coroutine.
 */
package com.solmevio.optionswheelhouse.strategies

/**
 * Broker surface used by every strategy and list generator. Times and dates are ISO-8601 text;
 * quantities are strings, as the broker takes them.
 */
interface BrokerClient {
    suspend fun getAccount(): BrokerAccount

    suspend fun getClock(): BrokerClock

    suspend fun getPositions(): List<BrokerPosition>

    suspend fun getOpenOrders(): List<BrokerOpenOrder>

    suspend fun getOrder(orderId: String): BrokerOrder

    suspend fun getMostActiveSymbols(limit: Int): List<String>

    /**
     * Returns optionable symbols for the given account, bounded by limit.
     */
    suspend fun getOptionableUniverse(accountId: String, limit: Int): OptionableUniverseResult

    /**
     * [type] is "call", "put" or "both"; the expiry window is in days to expiration from today.
     */
    suspend fun getOptionContracts(
        underlying: String,
        type: String,
        minStrike: Double,
        maxStrike: Double,
        minDte: Int,
        maxDte: Int,
    ): List<OptionContract>

    /** Snapshots keyed by option symbol; symbols without a snapshot are absent. */
    suspend fun getOptionSnapshots(symbols: List<String>): Map<String, OptionSnapshot>

    suspend fun getLatestStockQuote(symbol: String): StockQuote

    /**
     * Batch form of getLatestStockQuote, keyed by stock symbol.
     */
    suspend fun getLatestStockQuotes(symbols: List<String>): Map<String, StockQuote>

    /** Bars of [timeframe] (e.g. "5Min", "1Day") between [start] and [end], oldest first. */
    suspend fun getRecentBars(symbol: String, timeframe: String, start: String, end: String): List<StockBar>

    /**
     * Batch form of getRecentBars, returning a bar list for each symbol.
     */
    suspend fun getRecentBarsBatch(
        symbols: List<String>,
        timeframe: String,
        start: String,
        end: String,
    ): Map<String, List<StockBar>>

    /**
     * Submits a simple order. A null [positionIntent] leaves the intent to the broker.
     */
    suspend fun submitOrder(
        symbol: String,
        qty: String,
        side: String,
        type: String,
        limitPrice: Double,
        timeInForce: String,
        clientOrderId: String,
        positionIntent: String? = null,
    ): BrokerOrder

    /**
     * Sends several legs as one order sharing a single qty, order type, net limitPrice and time in
     * force.
     */
    suspend fun submitMultiLegOrder(
        legs: List<MultiLegOrderLeg>,
        qty: String,
        type: String,
        limitPrice: Double,
        timeInForce: String,
        clientOrderId: String,
    ): BrokerOrder
}
