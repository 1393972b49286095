/*
 * Adapts Alpaca's trading and market-data REST endpoints to the BrokerClient interface, turning
 * wire responses into the strategy layer's broker types. Each request passes through one shared
 * OkHttp client: the auth interceptor first, then the rate-limit interceptor, then a diagnostic
 * interceptor that appends a trace entry to a shared synchronized list. Retrofit services for
 * trading and for data share that client and one lenient Json instance. Paged reads follow the
 * API's cursor until it ends and fail on a repeated cursor or too many pages. The optionable
 * universe is ranked from daily bars and cached per account on disk for a day. Order submission
 * runs inside RestoreOrderBoundary.guarded and rechecks the pause callback each time.
 */
package com.solmevio.optionswheelhouse.api

import com.solmevio.optionswheelhouse.security.RestoreOrderBoundary
import com.solmevio.optionswheelhouse.strategies.BrokerAccount
import com.solmevio.optionswheelhouse.strategies.BrokerClient
import com.solmevio.optionswheelhouse.strategies.BrokerClock
import com.solmevio.optionswheelhouse.strategies.BrokerOpenOrder
import com.solmevio.optionswheelhouse.strategies.BrokerOrder
import com.solmevio.optionswheelhouse.strategies.BrokerPosition
import com.solmevio.optionswheelhouse.strategies.MultiLegOrderLeg
import com.solmevio.optionswheelhouse.strategies.OptionContract
import com.solmevio.optionswheelhouse.strategies.OptionQuote
import com.solmevio.optionswheelhouse.strategies.OptionSnapshot
import com.solmevio.optionswheelhouse.strategies.OptionableUniverse
import com.solmevio.optionswheelhouse.strategies.OptionableUniverseResult
import com.solmevio.optionswheelhouse.strategies.StockBar
import com.solmevio.optionswheelhouse.strategies.StockQuote
import com.solmevio.optionswheelhouse.strategies.UniverseAsset
import com.solmevio.optionswheelhouse.strategies.UniverseDailyBar

import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Alpaca implementation of [BrokerClient] for trading and market data.
 */
class AlpacaClient(
    private val apiKey: String,
    private val apiSecret: String,
    private val isPaper: Boolean = true,
    private val universeCacheDir: File? = null,
    private val optionDataFeed: String = "indicative",
    private val orderSubmissionAllowed: () -> Boolean = { true },
) : BrokerClient {
    // Written by the diagnostic interceptor from OkHttp threads and read by traceSnapshot, hence
    // the synchronized wrapper.
    private val traces = Collections.synchronizedList(mutableListOf<ApiTraceEntry>())

    /** Returns a copy of the recorded API request traces. */
    fun traceSnapshot(): List<ApiTraceEntry> = synchronized(traces) { traces.toList() }

    // Runs before tradingBaseUrl and the later properties are initialised, so a bad feed name
    // fails construction before any client is built.
    init {
        // Only these two feed names are accepted, and the value is passed unchanged to every
        // option snapshot request.
        require(optionDataFeed == "indicative" || optionDataFeed == "opra")
    }

    // The system properties let the base URLs be overridden; without them the paper or live host
    // is chosen from isPaper.
    private val tradingBaseUrl = if (isPaper) {
        System.getProperty("optionswheelhouse.alpaca.paper.url", "https://paper-api.alpaca.markets/v2/")
    } else {
        System.getProperty("optionswheelhouse.alpaca.live.url", "https://api.alpaca.markets/v2/")
    }
    
    private val dataBaseUrl = System.getProperty("optionswheelhouse.alpaca.data.url", "https://data.alpaca.markets/")

    // Unknown response fields are skipped, and with coerceInputValues a null or invalid value for
    // a field that has a default falls back to that default instead of failing decoding.
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // On-disk form of a ranked universe; generatedAt is an ISO instant string that the cache age
    // check parses back.
    @Serializable
    private data class UniverseCacheEntry(val generatedAt: String, val symbols: List<String>)

    // Only FILL and FEE activity types are allowed.
    suspend fun getAccountActivities(type: String, after: String = "2000-01-01T00:00:00Z"): List<AlpacaAccountActivity> {
        require(type == "FILL" || type == "FEE")
        val activities = mutableListOf<AlpacaAccountActivity>()
        var pageToken: String? = null
        /**
         * The cursor for each page is the id of the last row on the previous page, and a page
         * shorter than 100 rows marks the end. For example, 250 rows arrive as 100, 100 and 50 and
         * the loop returns on the third call. With exactly 200 rows, a third call returns an empty
         * page and ends the loop.
         */
        repeat(100) {
            val page = tradingApi.getAccountActivities(activityType = type, after = after, pageToken = pageToken)
            activities += page
            if (page.size < 100) {
                // IDs are checked only once the last page is reached, so any overlap between pages
                // makes the whole sync fail rather than count fills twice.
                require(activities.map { it.id }.toSet().size == activities.size) {
                    "Alpaca $type activity pages contained duplicate IDs."
                }
                return activities
            }
            val nextPageToken = page.lastOrNull()?.id ?: error("Alpaca $type activity page has no cursor.")
            // If the API returned the same final id twice, the next request would ask for the same
            // page forever; this stops that loop.
            require(nextPageToken != pageToken) { "Alpaca $type activity pagination repeated a cursor." }
            pageToken = nextPageToken
        }
        /**
         * Reached only after 100 full pages, which is 10,000 rows.
         */
        error("Alpaca $type activity history exceeded 10,000 rows; sync is incomplete.")
    }

    // Adds the key and secret headers to every outgoing request, since Retrofit itself attaches no
    // credentials.
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        val request = original.newBuilder()
            .addHeader("APCA-API-KEY-ID", apiKey)
            .addHeader("APCA-API-SECRET-KEY", apiSecret)
            .build()
        chain.proceed(request)
    }

    // Records method, endpoint, status, latency and a body preview for each call, including calls
    // that throw.
    private val diagnosticInterceptor = Interceptor { chain ->
        val request = chain.request()
        val started = System.nanoTime()
        // The path and query are capped at 2048 characters so a long symbol list cannot make one
        // trace entry huge.
        val endpoint = (request.url.encodedPath + request.url.encodedQuery?.let { "?$it" }.orEmpty()).take(2048)
        try {
            val response = chain.proceed(request)
            // Keep only a bounded preview of the response body; failures get a larger one.
            val peekLimit = if (response.isSuccessful) 2048L else 16_384L
            // peekBody copies up to the limit without consuming the body, so Retrofit can still
            // read the full response afterwards; a failed peek leaves the preview null instead of
            // failing the call.
            val snippet = runCatching { response.peekBody(peekLimit).string().take(peekLimit.toInt()) }.getOrNull()
            traces += ApiTraceEntry(
                at = Instant.now().toString(), method = request.method,
                endpoint = endpoint, statusCode = response.code, statusMessage = response.message,
                durationMs = (System.nanoTime() - started) / 1_000_000, responsePreview = snippet,
            )
            response
        } catch (e: Exception) {
            traces += ApiTraceEntry(
                at = Instant.now().toString(), method = request.method,
                endpoint = endpoint,
                durationMs = (System.nanoTime() - started) / 1_000_000,
                error = e.message ?: e::class.java.simpleName,
            )
            throw e
        }
    }

    // Must come after both interceptor properties: Kotlin initialises properties in declaration
    // order, so moving this earlier would capture null interceptors.
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(AlpacaRateLimit.interceptor)
        .addInterceptor(diagnosticInterceptor)
        .build()

    // Both services reuse one OkHttp client, so they share its interceptors and connection pool.
    private val tradingApi: AlpacaTradingApi = Retrofit.Builder()
        .baseUrl(tradingBaseUrl)
        .client(okHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(AlpacaTradingApi::class.java)

    private val dataApi: AlpacaDataApi = Retrofit.Builder()
        .baseUrl(dataBaseUrl)
        .client(okHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(AlpacaDataApi::class.java)

    // Balances arrive as strings, and any value that does not parse becomes 0.0 rather than an
    // error.
    override suspend fun getAccount(): BrokerAccount {
        val response = tradingApi.getAccount()
        return BrokerAccount(
            status = response.status,
            tradingBlocked = response.tradingBlocked,
            accountBlocked = response.accountBlocked,
            optionsBuyingPower = response.optionsBuyingPower.toDoubleOrNull() ?: 0.0,
            equity = response.equity.toDoubleOrNull() ?: 0.0,
            lastEquity = response.lastEquity.toDoubleOrNull() ?: 0.0
        )
    }

    override suspend fun getClock(): BrokerClock {
        val response = tradingApi.getClock()
        return BrokerClock(
            isOpen = response.isOpen,
            nextOpen = response.nextOpen,
            timestamp = response.timestamp,
            nextClose = response.nextClose
        )
    }

    // The requested count is clamped to 1..100, so 0 asks for 1 and 250 asks for 100. Repeated
    // symbols are dropped, so fewer than limit may return.
    override suspend fun getMostActiveSymbols(limit: Int): List<String> =
        dataApi.getMostActives(top = limit.coerceIn(1, 100))
            .mostActives
            .map { it.symbol }
            .distinct()

    /**
     * Returns up to [limit] (1..500) liquid optionable symbols, ranked from fourteen days of daily bars.
     *
     * The ranked universe is cached per account for one day. If a refresh fails, a cache up to seven
     * days old is returned instead.
     */
    override suspend fun getOptionableUniverse(accountId: String, limit: Int): OptionableUniverseResult {
        // A blank account id or a limit outside 1..500 fails with IllegalArgumentException before
        // any file or network access.
        require(accountId.isNotBlank() && limit in 1..500)
        // Cache files are keyed by a one-way account digest and scoped by limit, so accounts never
        // read or overwrite each other's symbols.
        val accountHash = MessageDigest.getInstance("SHA-256")
            .digest(accountId.toByteArray(Charsets.UTF_8)).take(12)
            .joinToString("") { "%02x".format(it) }
        // Without a cache directory there is no cache file, so every call refreshes and a failed
        // refresh is rethrown.
        val cacheFile = universeCacheDir?.let { File(it, "optionable-$accountHash-$limit.json") }
        // An unreadable or corrupt cache file is treated the same as a missing one.
        val cached = cacheFile?.let { file ->
            runCatching { json.decodeFromString(UniverseCacheEntry.serializer(), file.readText()) }.getOrNull()
        }
        val now = Instant.now()
        // An unparseable timestamp gives a null age, which disqualifies the entry for both the
        // fresh and the stale paths.
        val age = cached?.let {
            runCatching { Duration.between(Instant.parse(it.generatedAt), now) }.getOrNull()
        }
        // Fresh means generated less than 24 hours ago and not in the future; a timestamp ahead of
        // the clock yields a negative age and forces a refresh.
        if (cached != null && age != null && !age.isNegative && age < Duration.ofHours(24)) {
            return OptionableUniverseResult(cached.symbols, "daily-cache", cached.generatedAt)
        }
        // Any refresh failure degrades to a cache up to a week old rather than failing the universe outright.
        try {
            // The list of tradable optionable assets is filtered by OptionableUniverse.eligible
            // before any bars are requested, so ineligible symbols cost no data calls.
            val assets = tradingApi.getOptionableAssets().map {
                UniverseAsset(it.symbol, it.status, it.tradable, it.exchange)
            }.filter(OptionableUniverse::eligible)
            val dailyBars = linkedMapOf<String, MutableList<AlpacaStockBar>>()
            // The window is fourteen calendar days back from now, so it holds fewer than fourteen
            // trading days of bars.
            val start = now.minus(14, ChronoUnit.DAYS).toString()
            // Symbols go to the batch bars endpoint 200 at a time. Each batch follows its own page
            // tokens, with at most 50 pages per batch.
            for (batch in assets.map(UniverseAsset::symbol).chunked(200)) {
                val pageTokens = mutableSetOf<String>()
                var pageToken: String? = null
                var pageCount = 0
                do {
                    val response = dataApi.getBatchStockBars(
                        symbols = batch.joinToString(","),
                        start = start,
                        pageToken = pageToken,
                    )
                    // Bars for one symbol can be split across pages, so they are appended to one
                    // list per symbol.
                    response.bars.forEach { (symbol, bars) -> dailyBars.getOrPut(symbol) { mutableListOf() }.addAll(bars) }
                    pageToken = response.nextPageToken
                    // Set.add returns false for a token already seen, which fails the check
                    // instead of looping on the same page.
                    check(pageToken == null || pageTokens.add(pageToken)) {
                        "Alpaca repeated a stock-bar pagination token."
                    }
                    pageCount++
                    check(pageCount <= 50) { "Alpaca stock-bar pagination exceeded its safety limit." }
                } while (pageToken != null)
            }
            val ranked = OptionableUniverse.rank(
                assets,
                dailyBars.mapValues { (_, bars) ->
                    bars.sortedBy { it.timestamp }.map { UniverseDailyBar(it.close, it.volume) }
                },
                limit,
            )
            // An empty ranking is raised as an error so the catch block can fall back to a cache
            // rather than return or store an empty universe.
            require(ranked.isNotEmpty()) { "The optionable universe contained no liquid symbols." }
            val entry = UniverseCacheEntry(
                generatedAt = now.toString(),
                symbols = ranked.map { it.symbol },
            )
            if (cacheFile != null) {
                // Creates the cache directory on first use.
                cacheFile.parentFile?.mkdirs()
                // Write-then-rename so a torn write cannot leave an unparseable cache file.
                val temporary = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
                temporary.writeText(json.encodeToString(UniverseCacheEntry.serializer(), entry))
                // A false rename throws inside the try, so a failed save is handled like any other
                // refresh failure.
                check(temporary.renameTo(cacheFile)) { "Could not save the optionable universe cache." }
            }
            return OptionableUniverseResult(entry.symbols, source = "refreshed", generatedAt = entry.generatedAt)
        } catch (refreshError: Exception) {
            // Rethrowing cancellation keeps a cancelled coroutine from being reported as a
            // stale-cache success.
            if (refreshError is CancellationException) throw refreshError
            // A cache qualifies as a fallback only if it is under seven days old and not in the
            // future. For example, a three-day-old cache is returned with a warning, while an
            // eight-day-old one lets the refresh error propagate.
            if (cached == null || age == null || age.isNegative || age >= Duration.ofDays(7)) throw refreshError
            return OptionableUniverseResult(
                symbols = cached.symbols,
                source = "stale-cache",
                generatedAt = cached.generatedAt,
                warning = "Universe refresh failed; using the most recent cache: ${refreshError.message}",
            )
        }
    }

    // Missing or non-numeric profit and cost fields become 0.0, and a missing available quantity
    // becomes "0".
    override suspend fun getPositions(): List<BrokerPosition> {
        val response = tradingApi.getPositions()
        return response.map {
            BrokerPosition(
                symbol = it.symbol,
                qty = it.qty,
                avgEntryPrice = it.avgEntryPrice,
                unrealizedPlpc = it.unrealizedPlpc?.toDoubleOrNull() ?: 0.0,
                unrealizedPl = it.unrealizedPl?.toDoubleOrNull() ?: 0.0,
                costBasis = it.costBasis?.toDoubleOrNull() ?: 0.0,
                qtyAvailable = it.qtyAvailable ?: "0"
            )
        }
    }

    // Symbols come from the legs of multi-leg orders. Otherwise the order's own symbol is used if
    // it is not blank, and an order with neither gets an empty list.
    override suspend fun getOpenOrders(): List<BrokerOpenOrder> {
        val response = tradingApi.getOrders()
        return response.map { order ->
            BrokerOpenOrder(
                id = order.id,
                status = order.status,
                symbols = order.legs?.map { it.symbol }.orEmpty()
                    .ifEmpty { listOfNotNull(order.symbol.takeIf { it.isNotBlank() }) },
            )
        }
    }

    // The expiry window is computed from the local date. For example, minDte 7 and maxDte 45 give
    // expirations from today plus 7 days through today plus 45 days.
    override suspend fun getOptionContracts(
        underlying: String,
        type: String,
        minStrike: Double,
        maxStrike: Double,
        minDte: Int,
        maxDte: Int
    ): List<OptionContract> {
        val today = LocalDate.now()
        val minDate = today.plusDays(minDte.toLong()).toString()
        val maxDate = today.plusDays(maxDte.toLong()).toString()
        
        val allContracts = mutableListOf<AlpacaOptionContract>()
        var nextPageToken: String? = null
        val seenPageTokens = mutableSetOf<String>()
        var pageCount = 0
        do {
            // Passing "both" sends a null type, which Retrofit omits from the query, so calls and
            // puts are both returned.
            val response = tradingApi.getOptionContracts(
                underlying = underlying,
                type = type.takeIf { it != "both" },
                expirationGte = minDate,
                expirationLte = maxDate,
                strikeGte = minStrike.toString(),
                strikeLte = maxStrike.toString(),
                pageToken = nextPageToken
            )
            // A page with no contracts field contributes nothing rather than failing.
            allContracts.addAll(response.optionContracts ?: emptyList())
            nextPageToken = response.nextPageToken
            // The token is checked against earlier tokens before being recorded, so a repeat fails
            // the call instead of paging forever.
            check(nextPageToken == null || nextPageToken !in seenPageTokens) {
                "Alpaca repeated an option-contract page token."
            }
            nextPageToken?.let(seenPageTokens::add)
            pageCount++
            check(pageCount <= 50) { "Alpaca option-contract pagination exceeded its safety limit." }
        } while (nextPageToken != null)
        
        // Open interest arrives as a string; a missing or non-numeric value becomes null rather
        // than zero.
        return allContracts.map {
            OptionContract(
                symbol = it.symbol,
                strikePrice = it.strikePrice,
                expirationDate = it.expirationDate,
                type = it.type,
                openInterest = it.openInterest?.toIntOrNull()
            )
        }
    }

    override suspend fun getOptionSnapshots(symbols: List<String>): Map<String, OptionSnapshot> {
        // The empty check avoids sending a request with an empty symbol list.
        if (symbols.isEmpty()) return emptyMap()
        // Requests carry at most 100 contract symbols each, and every request uses the feed chosen
        // at construction.
        return symbols.chunked(100).flatMap { chunk ->
            val response = dataApi.getOptionSnapshots(symbols = chunk.joinToString(","), feed = optionDataFeed)
            // Symbols absent from the response are simply missing from the returned map. If a
            // symbol appears in more than one chunk, the later entry wins in toMap.
            response.snapshots.orEmpty().map { (symbol, snapshot) ->
                symbol to OptionSnapshot(
                    symbol = symbol,
                    latestQuote = snapshot.latestQuote?.let {
                        OptionQuote(
                            bidPrice = it.bidPrice,
                            askPrice = it.askPrice,
                            timestamp = it.timestamp
                        )
                    },
                    delta = snapshot.greeks?.delta,
                    theta = snapshot.greeks?.theta,
                    gamma = snapshot.greeks?.gamma,
                    vega = snapshot.greeks?.vega,
                    iv = snapshot.impliedVolatility,
                    volume = snapshot.dailyBar?.volume,
                )
            }
        }.toMap()
    }

    // Makes a single request with no fallback, so API errors propagate to the caller.
    override suspend fun getLatestStockQuote(symbol: String): StockQuote {
        val response = dataApi.getLatestStockQuote(symbol = symbol)
        return StockQuote(
            bidPrice = response.quote.bidPrice,
            askPrice = response.quote.askPrice,
            timestamp = response.quote.timestamp
        )
    }

    // Duplicates are removed before chunking into 50-symbol requests, so an empty list makes no
    // calls and returns an empty map.
    override suspend fun getLatestStockQuotes(symbols: List<String>): Map<String, StockQuote> =
        symbols.distinct().chunked(50).flatMap { chunk ->
            dataApi.getLatestStockQuotes(symbols = chunk.joinToString(",")).quotes.map { (symbol, quote) ->
                symbol to StockQuote(
                    bidPrice = quote.bidPrice,
                    askPrice = quote.askPrice,
                    timestamp = quote.timestamp
                )
            }
        }.toMap()

    // Each 50-symbol chunk pages independently, and results from all chunks merge into one map
    // keyed by symbol.
    override suspend fun getRecentBarsBatch(
        symbols: List<String>,
        timeframe: String,
        start: String,
        end: String,
    ): Map<String, List<StockBar>> {
        val result = linkedMapOf<String, MutableList<StockBar>>()
        symbols.distinct().chunked(50).forEach { chunk ->
            val pageTokens = mutableSetOf<String>()
            var pageToken: String? = null
            var pageCount = 0
            do {
                val response = dataApi.getBatchStockBars(
                    symbols = chunk.joinToString(","),
                    timeframe = timeframe,
                    start = start,
                    end = end,
                    pageToken = pageToken,
                )
                response.bars.forEach { (symbol, bars) ->
                    result.getOrPut(symbol) { mutableListOf() }.addAll(bars.map {
                        // StockBar takes its arguments as close, high, low, volume, timestamp and
                        // then open, so the order here must match.
                        StockBar(it.close, it.high, it.low, it.volume, it.timestamp, it.open)
                    })
                }
                pageToken = response.nextPageToken
                check(pageToken == null || pageTokens.add(pageToken)) {
                    "Alpaca repeated a stock-bar pagination token."
                }
                pageCount++
                check(pageCount <= 50) { "Alpaca stock-bar pagination exceeded its safety limit." }
            } while (pageToken != null)
        }
        // Sorting after all pages and chunks are merged puts each symbol's bars in timestamp
        // order.
        return result.mapValues { (_, bars) -> bars.sortedBy { it.timestamp } }
    }

    // Uses the same paging safeguards as the batch call, but for a single symbol; a page with no
    // bars adds nothing.
    override suspend fun getRecentBars(symbol: String, timeframe: String, start: String, end: String): List<StockBar> {
        val pageTokens = mutableSetOf<String>()
        var pageToken: String? = null
        var pageCount = 0
        return buildList {
            do {
                val response = dataApi.getStockBars(symbol, timeframe, start, end, pageToken = pageToken)
                addAll(response.bars.orEmpty().map {
                    StockBar(it.close, it.high, it.low, it.volume, it.timestamp, it.open)
                })
                pageToken = response.nextPageToken
                check(pageToken == null || pageTokens.add(pageToken)) {
                    "Alpaca repeated a stock-bar pagination token."
                }
                pageCount++
                check(pageCount <= 50) { "Alpaca stock-bar pagination exceeded its safety limit." }
            } while (pageToken != null)
        }
    }

    // Sends a simple single-leg order; limitPrice is used even for order types that may not need
    // it.
    override suspend fun submitOrder(
        symbol: String,
        qty: String,
        side: String,
        type: String,
        limitPrice: Double,
        timeInForce: String,
        clientOrderId: String,
        positionIntent: String?
    ): BrokerOrder {
        // The pause callback is evaluated inside the guarded block on each call, so a pause that
        // takes effect after construction still stops the submission.
        val response = RestoreOrderBoundary.guarded {
            if (!orderSubmissionAllowed()) error("Order submission is paused pending restored-account review.")
            tradingApi.submitOrder(
                AlpacaOrderRequest(
                    symbol = symbol,
                    qty = qty,
                    side = side,
                    type = type,
                    limitPrice = String.format(Locale.US, "%.2f", limitPrice),
                    timeInForce = timeInForce,
                    clientOrderId = clientOrderId,
                    orderClass = "simple",
                    positionIntent = positionIntent
                )
            )
        }
        // Fill price and quantity arrive as strings and become null when absent or unparseable,
        // which lets callers tell an unfilled order from a zero fill.
        return BrokerOrder(
            id = response.id,
            status = response.status,
            symbol = response.symbol,
            filledAvgPrice = response.filledAvgPrice?.toDoubleOrNull(),
            filledQty = response.filledQty?.toDoubleOrNull(),
            filledAt = response.filledAt
        )
    }

    // Sends an "mleg" order with no top-level symbol or side; each leg carries its own symbol,
    // ratio, side and position intent.
    override suspend fun submitMultiLegOrder(
        legs: List<MultiLegOrderLeg>,
        qty: String,
        type: String,
        limitPrice: Double,
        timeInForce: String,
        clientOrderId: String,
    ): BrokerOrder {
        val response = RestoreOrderBoundary.guarded {
            // Applies the same pause check as submitOrder, so single-leg and multi-leg orders are
            // stopped under the same conditions.
            if (!orderSubmissionAllowed()) error("Order submission is paused pending restored-account review.")
            tradingApi.submitOrder(
                AlpacaOrderRequest(
                    qty = qty, type = type,
                    limitPrice = String.format(Locale.US, "%.2f", limitPrice), timeInForce = timeInForce,
                    clientOrderId = clientOrderId, orderClass = "mleg",
                    legs = legs.map {
                        AlpacaOrderLeg(it.symbol, it.ratioQty, it.side, it.positionIntent)
                    },
                )
            )
        }
        return BrokerOrder(
            id = response.id,
            status = response.status,
            symbol = response.symbol,
            filledAvgPrice = response.filledAvgPrice?.toDoubleOrNull(),
            filledQty = response.filledQty?.toDoubleOrNull(),
            filledAt = response.filledAt,
        )
    }

    // Fetches one order by its broker id and maps it like the submit calls, so filled amounts are
    // null until reported.
    override suspend fun getOrder(orderId: String): BrokerOrder {
        val response = tradingApi.getOrder(orderId)
        return BrokerOrder(
            id = response.id,
            status = response.status,
            symbol = response.symbol,
            filledAvgPrice = response.filledAvgPrice?.toDoubleOrNull(),
            filledQty = response.filledQty?.toDoubleOrNull(),
            filledAt = response.filledAt
        )
    }
}
