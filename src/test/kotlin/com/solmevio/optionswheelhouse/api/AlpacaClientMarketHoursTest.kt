/*
 * Exercises AlpacaClient in paper mode against a broker server started per test from account data
 * and a market file, with the market open. The client helper starts that server, points the paper
 * and data base URLs at it through system properties, and builds the client with the same
 * arguments the workers use. stopBrokers shuts every started server after each test. Tests cover
 * account, clock, quotes, bars and movers, simple and multi-leg orders, option-chain and snapshot
 * paging, fills after a cursor, and the optionable-universe cache. Request counts are read as
 * growth in traceSnapshot.
 */
package com.solmevio.optionswheelhouse.api

import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.strategies.MultiLegOrderLeg
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException

/** AlpacaClient against the broker stand-in (market open), built as the workers build it. */
@RunWith(DeviceRunner::class)
class AlpacaClientMarketHoursTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()
    /**
     * Every server started by client is kept here so the After hook can stop it.
     */
    private val brokers = mutableListOf<BrokerStandIn>()

    /** A client as the workers build it; [fresh] gives it a broker stand-in of its own (new account, orders, budget). */
    private fun client(secret: String = SECRET, fresh: Boolean = true, allowOrders: Boolean = true): AlpacaClient {
        // With fresh false no server starts and the properties still hold the last one's URLs, so
        // the new client shares the previous client's broker state.
        if (fresh) BrokerStandIn(File("stubs/data/accounts.json"), MARKET).also { brokers += it }.start().let { base ->
            System.setProperty("optionswheelhouse.alpaca.paper.url", "${base}v2/")
            System.setProperty("optionswheelhouse.alpaca.data.url", base)
        }
        // allowOrders is returned by the order-gate lambda, the same slot openClient fills with
        // the restore check.
        return AlpacaClient(KEY, secret, true, File(app.filesDir, "optionable-universe"), OptionDataFeed.get(app)) { allowOrders }
    }

    @After
    fun stopBrokers() = brokers.forEach { it.stop() }

    @Test
    fun readsAccountClockQuotesBarsAndMostActives() = runBlocking {
        val client = client()
        val account = client.getAccount()
        assertEquals(listOf("ACTIVE", 100_000.0, 100_000.0), listOf(account.status, account.optionsBuyingPower, account.equity))
        val clock = client.getClock()
        assertTrue(clock.isOpen && clock.nextClose.startsWith("2026-12-14T16:00:00"))
        val quote = client.getLatestStockQuote("SPY")
        assertTrue(quote.bidPrice > 0 && quote.askPrice > quote.bidPrice)
        // Duplicates collapse, and an unknown symbol is left out of the result map.
        assertEquals(setOf("SPY", "RISE"), client.getLatestStockQuotes(listOf("SPY", "RISE", "SPY", "NOPE")).keys)
        // 6 sessions of minute bars for 5 symbols exceed one 10,000-bar page: the batch pages.
        val symbols = listOf("SPY", "RISE", "SINK", "FLAT", "TINY")
        val (start, end) = "2026-12-04T00:00:00Z" to "2026-12-14T14:55:00Z"
        val requestsBefore = client.traceSnapshot().size
        val batch = client.getRecentBarsBatch(symbols, "1Min", start, end)
        // Each symbol has 6 × 390 + 26 = 2,366 bars, six full sessions plus 09:30 to 09:55 New
        // York time on the last day. Five symbols give 11,830 bars, which needs two pages.
        assertEquals(2, client.traceSnapshot().size - requestsBefore)
        // The batch must match each single-symbol call exactly.
        symbols.forEach { assertEquals(client.getRecentBars(it, "1Min", start, end), batch[it]) }
        assertEquals(6 * 390 + 26, batch.getValue("RISE").size)
        val mostActive = client.getMostActiveSymbols(3)
        assertEquals(3, mostActive.size)
        assertEquals("SPY", mostActive.first())
    }

    @Test
    fun submitsSimpleAndMultiLegOrdersAndReadsThemBack() = runBlocking {
        val client = client()
        val ask = client.getLatestStockQuote("RISE").askPrice
        // A buy limit half a dollar above the ask fills at once, as the read-back shows.
        val bought = client.submitOrder("RISE", "10", "buy", "limit", ask + 0.5, "day", "t2-simple-1")
        val read = client.getOrder(bought.id)
        assertEquals("filled" to 10.0, read.status to read.filledQty)
        val position = client.getPositions().single()
        assertEquals(listOf("RISE", "10", "10"), listOf(position.symbol, position.qty, position.qtyAvailable))
        val spot = client.getLatestStockQuote("SPY").let { (it.bidPrice + it.askPrice) / 2 }
        val calls = client.getOptionContracts("SPY", "call", spot, spot * 1.05, 20, 40)
        val expiry = calls.first().expirationDate
        // The two lowest strikes at the first returned contract's expiry form the spread's legs.
        val (lower, higher) = calls.filter { it.expirationDate == expiry }.sortedBy { it.strikePrice.toDouble() }.take(2).map { it.symbol }
        val spread = client.submitMultiLegOrder(
            listOf(MultiLegOrderLeg(lower, "1", "buy", "buy_to_open"), MultiLegOrderLeg(higher, "1", "sell", "sell_to_open")),
            "1", "limit", 0.01, "day", "t2-mleg-1",
        )
        // A net limit of 0.01 leaves the spread unfilled, so it stays "new" and is the only open
        // order.
        assertEquals("new", client.getOrder(spread.id).status)
        val open = client.getOpenOrders().single()
        assertEquals(spread.id to listOf(lower, higher), open.id to open.symbols)
        // A restore under review pauses submission before anything is sent.
        val paused = client(fresh = false, allowOrders = false)
        val error = runCatching { paused.submitOrder("RISE", "1", "buy", "limit", ask, "day", "t2-paused") }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertEquals(emptyList<ApiTraceEntry>(), paused.traceSnapshot())
        // The paused client shares the first client's server, so one open order shows that nothing
        // was added.
        assertEquals(1, client.getOpenOrders().size)
    }

    @Test
    fun pagesOptionContractsWithBothTypesAndReadsSnapshotGreeks() = runBlocking {
        val client = client()
        // BIG's chain (400 strikes, daily expirations) is larger than one 10,000-contract page.
        val both = client.getOptionContracts("BIG", "both", 0.0, 1_000_000.0, 0, 400)
        // Example: 25,000 contracts would take 25,000 / 10,000 + 1 = 3 requests; "both" sends no
        // type filter at all.
        assertEquals(both.size / 10_000 + 1, client.traceSnapshot().size)
        assertTrue(both.size > 10_000)
        assertTrue(client.traceSnapshot().none { "type=" in it.endpoint })
        assertEquals(both.size, both.map { it.symbol }.distinct().size)
        val calls = client.getOptionContracts("BIG", "call", 0.0, 1_000_000.0, 0, 400)
        // A call-only request must return exactly the calls found in the "both" request.
        assertEquals(both.filter { it.type == "call" }.map { it.symbol }.sorted(), calls.map { it.symbol }.sorted())
        assertTrue(both.any { it.type == "put" })
        // 150 contracts spread over the chain: two snapshot requests of at most 100 symbols.
        val sample = both.chunked(both.size / 150).map { it.first().symbol }.take(150)
        val requestsBefore = client.traceSnapshot().size
        val snapshots = client.getOptionSnapshots(sample)
        assertEquals(2, client.traceSnapshot().size - requestsBefore)
        assertEquals(sample.toSet(), snapshots.keys)
        snapshots.values.forEach { s ->
            listOf(s.delta, s.gamma, s.theta, s.vega, s.iv, s.latestQuote).forEach(::assertNotNull)
            assertTrue(s.iv!! > 0 && s.latestQuote!!.askPrice >= s.latestQuote!!.bidPrice)
        }
        // A delta above 0.5 and one below -0.5 show that the sample holds in-the-money calls and
        // puts.
        assertTrue(snapshots.values.any { it.delta!! > 0.5 } && snapshots.values.any { it.delta!! < -0.5 })
    }

    @Test
    fun readsFillActivitiesAfterACursor() = runBlocking {
        val client = client()
        suspend fun ask() = client.getLatestStockQuote("RISE").askPrice + 1
        client.submitOrder("RISE", "1", "buy", "limit", ask(), "day", "t2-fill-1")
        // The sleeps keep the first order's time strictly before the cursor and the later orders'
        // times strictly after it.
        Thread.sleep(20)
        val cursor = Instant.now().toString()
        Thread.sleep(20)
        // The sell limited at 1.0 sits below the market, so it fills like the buys.
        val later = listOf(
            client.submitOrder("RISE", "2", "buy", "limit", ask(), "day", "t2-fill-2"),
            client.submitOrder("RISE", "3", "sell", "limit", 1.0, "day", "t2-fill-3"),
        )
        val fills = client.getAccountActivities("FILL", after = cursor)
        // Only fills after the cursor come back, in submission order.
        assertEquals(later.map { it.id }, fills.map { it.orderId })
        assertEquals(listOf("buy" to "2", "sell" to "3"), fills.map { it.side to it.qty })
        assertEquals(3, client.getAccountActivities("FILL").size)
    }

    @Test
    fun servesTheOptionableUniverseRefreshedThenFromItsDailyFileAndStaleWhenRefreshFails() = runBlocking {
        // The first call reports source "refreshed" and leaves the single file read further down.
        val refreshed = client().getOptionableUniverse("account-1", 50)
        assertEquals("refreshed", refreshed.source)
        // Priced 10..1500 with enough dollar volume: TINY (3.50) and BIG (2000) are left out.
        assertTrue(refreshed.symbols.containsAll(listOf("SPY", "RISE", "SINK", "FLAT")))
        assertTrue("TINY" !in refreshed.symbols && "BIG" !in refreshed.symbols)
        val cachedClient = client(fresh = false)
        val cached = cachedClient.getOptionableUniverse("account-1", 50)
        assertEquals(listOf("daily-cache", refreshed.symbols), listOf(cached.source, cached.symbols))
        // An empty trace proves the daily file was served without any broker request.
        assertEquals(emptyList<ApiTraceEntry>(), cachedClient.traceSnapshot())
        // A day-old file is refreshed; when the refresh fails (refused credentials), the stale file is served.
        val file = File(app.filesDir, "optionable-universe").listFiles()!!.single()
        // age rewrites only the generatedAt field, making the file look that many days old.
        fun age(days: Long) = file.writeText(
            file.readText().replace(Regex("\"generatedAt\":\"[^\"]+\""), "\"generatedAt\":\"${Instant.now().minus(days, ChronoUnit.DAYS)}\""),
        )
        age(2)
        // The wrong secret makes the refresh fail, so serving the two-day-old file relies on the
        // stale fallback.
        val stale = client(secret = "wrong", fresh = false).getOptionableUniverse("account-1", 50)
        assertEquals(listOf("stale-cache", refreshed.symbols), listOf(stale.source, stale.symbols))
        assertTrue(stale.warning!!.startsWith("Universe refresh failed"))
        // Another account never reads this account's file; a week-old file is not served.
        val other = runCatching { client(secret = "wrong", fresh = false).getOptionableUniverse("account-2", 50) }
        // account-2 has no file, so the refused refresh's HTTP 401 reaches the caller.
        assertEquals(401, (other.exceptionOrNull() as HttpException).code())
        age(8)
        // At eight days old the file is no longer served, and the 401 propagates instead.
        val expired = runCatching { client(secret = "wrong", fresh = false).getOptionableUniverse("account-1", 50) }
        assertEquals(401, (expired.exceptionOrNull() as HttpException).code())
        assertNull(expired.getOrNull())
    }

    companion object {
        private const val KEY = "PKSTANDIN00000000001"
        private const val SECRET = "standin-paper-secret-0000000000000000001"
        private val MARKET = File("src/test/resources/strategy-market.json")

        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
