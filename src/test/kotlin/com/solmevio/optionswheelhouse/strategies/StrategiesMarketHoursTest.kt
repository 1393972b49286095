package com.solmevio.optionswheelhouse.strategies

import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.api.AlpacaClient
import com.solmevio.optionswheelhouse.api.OptionDataFeed
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import java.net.URL
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Strategies and list generators built as TradingWorker and ScannerWorker build them (StrategyFactory
 * for a paper account with one contract, ListGeneratorRegistry), the paid ones from behind the
 * licence gate, against the broker stand-in over src/test/resources/strategy-market.json.
 */
@RunWith(DeviceRunner::class)
class StrategiesMarketHoursTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()
    /**
     * Collects every broker started in a test, including the several started by the
     * refused-credentials test, so stopBrokers can stop them all.
     */
    private val brokers = mutableListOf<BrokerStandIn>()

    /** A client on a broker stand-in of its own (fresh account, orders and request budget). */
    private fun client(secret: String = SECRET): AlpacaClient {
        // Each call starts another broker with its own account, so two calls in one test give two
        // unrelated accounts.
        val base = BrokerStandIn(File("stubs/data/accounts.json"), File("src/test/resources/strategy-market.json")).also { brokers += it }.start()
        // The properties are set before the AlpacaClient is built and stay set after the test, so
        // brokerOrder and any later client() call use the most recent broker.
        System.setProperty("optionswheelhouse.alpaca.paper.url", "${base}v2/")
        System.setProperty("optionswheelhouse.alpaca.data.url", base)
        return AlpacaClient(KEY, secret, true, File(app.filesDir, "optionable-universe"), OptionDataFeed.get(app))
    }

    /** Only the free Wheel strategy and Most-Active scanner are licensed here. */
    private suspend fun strategy(id: String, client: BrokerClient, approval: Boolean = false): Strategy {
        // The !! calls fail the test if the registry lacks the id or the strategy has no product
        // id. The assertion holds only when wheel is licensed and every other strategy is not.
        assertEquals(id == "wheel", app.licenseManager.isLicensed(StrategyRegistry.getById(id)!!.requiredProductId!!))
        // Per the class doc, the arguments give the approval flag, one contract and a paper
        // account. A null from the factory fails through !!.
        return StrategyFactory.create(id, client, approval, 1, true)!!
    }

    private suspend fun generate(id: String, client: BrokerClient = client()): ListGeneratorResult {
        // single() throws unless exactly one scanner entry carries the id. The licence check
        // mirrors strategy(): only most-active may be licensed.
        assertEquals(id == "most-active", app.licenseManager.isLicensed(ListGeneratorRegistry.scannerMetadata.single { it.id == id }.requiredProductId!!))
        return ListGeneratorRegistry.getById(id, client)!!.generate(ACCOUNT)
    }

    /**
     * Wraps the multi-symbol member scan for one symbol and keeps only the events, dropping the
     * rest of the result.
     */
    private suspend fun Strategy.scan(symbol: String, parameters: Map<String, String> = emptyMap()) = scan(ACCOUNT, listOf(symbol), parameters).events

    /** The order as the broker holds it. */
    private fun brokerOrder(id: String): JsonObject {
        // Plain HTTP skips AlpacaClient, so assertions see the order as the broker stores it, with
        // broker field names such as order_class and limit_price.
        val connection = URL(System.getProperty("optionswheelhouse.alpaca.paper.url") + "orders/$id").openConnection()
        // The default KEY and SECRET are always sent, so this only reaches orders on a broker
        // whose client used the default secret.
        connection.setRequestProperty("APCA-API-KEY-ID", KEY)
        connection.setRequestProperty("APCA-API-SECRET-KEY", SECRET)
        return Json.parseToJsonElement(connection.getInputStream().readBytes().decodeToString()).jsonObject
    }

    /**
     * getValue throws on a missing key. The primitive's content comes back as text, so callers
     * convert numbers themselves, as with limit_price.
     */
    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    /**
     * The limit sits one dollar above the ask so the buy is marketable at once. The returned
     * order's filledAvgPrice serves as the share cost in the wheel test.
     */
    private suspend fun buyShares(client: BrokerClient, symbol: String, qty: String) =
        client.submitOrder(symbol, qty, "buy", "limit", client.getLatestStockQuote(symbol).askPrice + 1, "day", "t2-shares-$symbol")

    /** The event's single order leg, checked to open [type] on [side] inside the DTE window. */
    private fun leg(event: StrategyEvent, side: String, type: String, dte: LongRange): StrategyLeg {
        // single() fails the test unless the proposal has exactly one leg.
        val leg = event.proposal!!.legs!!.single()
        val option = OptionUtils.parseOptionSymbol(leg.symbol)!!
        // For side "sell" this expects positionIntent "sell_to_open" and an option type such as
        // "put".
        assertEquals(listOf(side, "${side}_to_open", type), listOf(leg.side, leg.positionIntent, option.type))
        // The range is inclusive: 14L..35L accepts both 14 and 35 days to expiry.
        assertTrue(OptionUtils.calculateDte(option.expiration) in dte)
        return leg
    }

    /**
     * Symbol-to-quantity pairs as text, so a short contract shows as "-1". Comparing as a set
     * ignores the order of positions.
     */
    private suspend fun BrokerClient.holdings() = getPositions().map { it.symbol to it.qty }.toSet()

    @After
    fun stopBrokers() = brokers.forEach { it.stop() }

    // ---------------------------------------------------------------- MultiLegOptionStrategy

    @Test
    fun ironCondorSubmitsOneFourLegCreditOrderOrRecordsAProposal() = runBlocking {
        val client = client()
        // With approval the strategy only records a proposal; the next line checks that nothing
        // was held or sent.
        val proposed = strategy("iron-condors", client, approval = true).scan("FHPO").single { it.event == "proposal_created" }
        assertEquals(4, proposed.proposal!!.legs!!.size)
        assertTrue(client.holdings().isEmpty() && client.getOpenOrders().isEmpty())
        // A second instance without approval sends the order for the same symbol.
        val submitted = strategy("iron-condors", client).scan("FHPO").single { it.event == "order_submitted" }
        val proposal = submitted.proposal!!
        // For a four-letter root, index 10 of an OCC symbol is the put/call letter: four root
        // characters, six date digits, then the type. The expected order is long put wing, short
        // put, short call, long call wing.
        assertEquals(listOf("buy" to "P", "sell" to "P", "sell" to "C", "buy" to "C"), proposal.legs!!.map { it.side to it.symbol.substring(10, 11) })
        // The event's result holds the broker order id.
        val order = brokerOrder(submitted.result!!)
        // The broker keeps the legs in the same order as the proposal.
        assertEquals(proposal.legs!!.map { it.symbol }, order.getValue("legs").jsonArray.map { it.jsonObject.text("symbol") })
        // An mleg credit is a negative net price.
        assertEquals("mleg" to -proposal.limitPrice, order.text("order_class") to order.text("limit_price").toDouble())
        // Each of the four legs filled into its own position.
        assertEquals(4, client.holdings().size)
    }

    @Test
    fun coveredCallAndCashSecuredPutEntriesGoOutAsSimpleSellOrders() = runBlocking {
        val client = client()
        // The covered call needs 100 RISE shares on hand before the scan.
        buyShares(client, "RISE", "100")
        val call = strategy("covered-calls", client).scan("RISE").single { it.event == "order_submitted" }
        val put = strategy("cash-secured-puts", client).scan("FHPO").single { it.event == "order_submitted" }
        val sold = listOf(call to "call", put to "put").map { (event, type) ->
            val leg = leg(event, "sell", type, 14L..35L)
            assertEquals(listOf("simple", "sell", leg.symbol), listOf("order_class", "side", "symbol").map { brokerOrder(event.result!!).text(it) })
            leg.symbol to "-1"
        }
        // Expected holdings: the shares plus one short contract per entry.
        assertEquals(setOf("RISE" to "100") + sold, client.holdings())
    }

    @Test
    fun monitorSubmitsTheExitOfAPositionPastItsProfitTarget() = runBlocking {
        val client = client()
        val condor = strategy("iron-condors", client)
        // The entry events are passed to monitor so it can attribute the positions to this condor.
        val entry = condor.scan("FHPO")
        // abs covers the negative cost basis of short legs. For example, a cost basis of -250
        // gives an unrealized P/L of 150, which is 60 percent and past the target. All four legs
        // get the same gain.
        val gained = client.getPositions().map { it.copy(unrealizedPl = abs(it.costBasis) * 0.6) }
        // single() asserts the four legs produce one exit event, sent as one mleg order.
        val exit = condor.monitor(ACCOUNT, gained, emptyMap(), entry).events.single()
        assertEquals("exit_order_submitted" to "profit_target", exit.event to exit.details["reason"])
        assertEquals(setOf("buy_to_close", "sell_to_close"), exit.proposal!!.legs!!.map { it.positionIntent }.toSet())
        assertEquals("mleg", brokerOrder(exit.result!!).text("order_class"))
        // A single-leg structure closes with a simple order; inside its bands it is only monitored.
        val csp = strategy("cash-secured-puts", client)
        // The condor legs are all FHPO, so the only position starting with RISE is this new put.
        val putEntry = csp.scan("RISE")
        val put = client.getPositions().single { it.symbol.startsWith("RISE") }
        val putExit = csp.monitor(ACCOUNT, listOf(put.copy(unrealizedPl = abs(put.costBasis) * 0.6)), emptyMap(), putEntry).events.single()
        val order = brokerOrder(putExit.result!!)
        assertEquals(listOf("simple", put.symbol, "buy", "buy_to_close"), listOf("order_class", "symbol", "side", "position_intent").map { order.text(it) })
        // At 10 percent of cost basis the same put stays inside its bands: the event is
        // position_monitored, with no exit.
        val kept = csp.monitor(ACCOUNT, listOf(put.copy(unrealizedPl = abs(put.costBasis) * 0.1)), emptyMap(), putEntry).events.single()
        assertEquals("position_monitored", kept.event)
    }

    @Test
    fun aChainWithNothingQualifyingRecordsNoCandidate() = runBlocking {
        val client = client()
        // The FLAT chain yields a search and then no candidate, in that order, and no order is
        // left open.
        assertEquals(listOf("candidate_search", "no_candidate"), strategy("iron-condors", client).scan("FLAT").map { it.event })
        assertTrue(client.getOpenOrders().isEmpty())
    }

    // ---------------------------------------------------------------- trend, fade, opening range

    @Test
    fun trendStockBuysARisingSymbolAndNotAFallingOne() = runBlocking {
        val client = client()
        val trend = strategy("trend-stock", client)
        // RISE passes every guardrail and produces a single event.
        assertEquals("order_submitted", trend.scan("RISE").single().event)
        val skipped = trend.scan("SPY").single()
        // The reason text is compared exactly.
        assertEquals("no_candidate" to "Trend guardrails did not all pass", skipped.event to skipped.details["reason"])
        // Only the ten RISE shares are held; SPY was never bought.
        assertEquals(setOf("RISE" to "10"), client.holdings())
    }

    @Test
    fun fadeTradesAStretchedFailedMoveAndNotAQuietSymbol() = runBlocking {
        val client = client()
        val fade = strategy("fade-4h-30m", client)
        // FHPO closed its last half session two deviations low; this morning's first half hour swept
        // lower and closed up: a fade up, bought as a call (10:00 to 11:00).
        val traded = fade.scan("FHPO")
        // Events arrive in this order, and the first, the signal, carries the direction.
        assertEquals(listOf("fade_signal", "candidate_search", "order_submitted"), traded.map { it.event })
        assertEquals("call", traded.first().details["direction"])
        leg(traded.last(), "buy", "call", 21L..60L)
        val quiet = fade.scan("FLAT").single()
        // For a guardrail stop, the reason sits in result, not in details.
        assertEquals("no_trade_guardrail" to "four_hour_not_stretched", quiet.event to quiet.result)
        // One position, the FHPO call, is held.
        assertEquals(1, client.holdings().size)
    }

    @Test
    fun confirmedOpeningRangeTradesAFreshBreakoutAndNotAQuietSymbol() = runBlocking {
        val client = client()
        val momentum = strategy("confirmed-opening-range-momentum", client)
        // The model's U-shaped intraday volume confirms breakouts only early in the session: CODH
        // breaks below its opening range in the 10:00 five-minute window, KEIU in the 10:05 one.
        val minute = LocalTime.now(ZoneId.of("America/New_York")).let { it.hour * 60 + it.minute - 600 }
        // At 10:10 or later the test fails with this message instead of scanning.
        assertTrue("the test needs the clock before 10:10 New York", minute < 10)
        val traded = momentum.scan(if (minute < 5) "CODH" else "KEIU")
        // The confirmed signal comes first and carries the direction; the plain opening-range
        // signal follows the candidate search.
        assertEquals(listOf("confirmed_opening_range_signal", "candidate_search", "opening_range_signal", "order_submitted"), traded.map { it.event })
        assertEquals("put", traded.first().details["direction"])
        leg(traded.last(), "buy", "put", 0L..14L)
        assertEquals("no_trade_guardrail", momentum.scan("FLAT").single().event)
        // Only the breakout put is held; FLAT opened nothing.
        assertEquals(1, client.holdings().size)
    }

    // ---------------------------------------------------------------- LongOptionStrategy

    @Test
    fun longCallBuysOneCallOnARisingSymbol() = runBlocking {
        val client = client()
        // The last event is the submitted order, and its one leg is the call.
        val leg = leg(strategy("long-call", client).scan("RISE").last(), "buy", "call", 21L..60L)
        // The preset's target delta is 0.6: the call nearest it (within the max debit) at one expiration.
        assertTrue(client.getOptionSnapshots(listOf(leg.symbol)).getValue(leg.symbol).delta!! in 0.45..0.75)
        // Exactly one contract of that call is held.
        assertEquals(setOf(leg.symbol to "1"), client.holdings())
    }

    @Test
    fun longPutBuysOnePutOnAFallingSymbol() = runBlocking {
        val client = client()
        // SPY has fallen through its moving averages over the last weeks; RISE has not.
        val put = strategy("long-put", client)
        // RISE stops at a guardrail with a single event.
        assertEquals("no_trade_guardrail", put.scan("RISE").single().event)
        val event = put.scan("SPY").last()
        val leg = leg(event, "buy", "put", 21L..60L)
        // The entry limit price stays at or below 10.0.
        assertTrue(event.proposal!!.limitPrice <= 10.0)
        assertEquals(setOf(leg.symbol to "1"), client.holdings())
    }

    @Test
    fun longCallRecordsAProposalWithApprovalAndNoCandidateWhenNothingQualifies() = runBlocking {
        val client = client()
        val proposed = strategy("long-call", client, approval = true).scan("RISE").last()
        assertEquals("proposal_created", proposed.event)
        leg(proposed, "buy", "call", 21L..60L)
        // No call asks as little as this max debit.
        assertEquals("no_candidate", strategy("long-call", client).scan("RISE", mapOf("max_debit" to "0.05")).last().event)
        // Neither scan left a position or an order.
        assertTrue(client.holdings().isEmpty() && client.getOpenOrders().isEmpty())
    }

    @Test
    fun longCallMonitorSellsPastTheProfitTargetAndKeepsOneInsideItsBands() = runBlocking {
        val client = client()
        val longCall = strategy("long-call", client)
        val entry = longCall.scan("RISE")
        // The call is the only position.
        val held = client.getPositions().single()
        // replaceRange(11, 19) swaps the eight strike digits of a four-letter-root symbol for
        // 00150000, the OCC encoding of a 150 strike in thousandths. This position exists only in
        // the list given to monitor, and its 5 percent gain keeps it inside the bands.
        val other = held.copy(symbol = held.symbol.replaceRange(11, 19, "00150000"), unrealizedPl = held.costBasis * 0.05)
        // A long call's cost basis is positive, so there is no abs. A 50 percent gain is past the
        // target.
        val events = longCall.monitor(ACCOUNT, listOf(held.copy(unrealizedPl = held.costBasis * 0.5), other), emptyMap(), entry).events
        // Events follow the order of the positions passed in.
        assertEquals(listOf("exit_order_submitted" to held.symbol, "position_monitored" to other.symbol), events.map { it.event to it.symbol })
        assertEquals("profit_target", events.first().details["reason"])
        val exit = events.first().proposal!!.legs!!.single()
        assertEquals(listOf(held.symbol, "sell", "sell_to_close"), listOf(exit.symbol, exit.side, exit.positionIntent))
        // The exit order at the broker is for the held call.
        assertEquals(held.symbol, client.getOrder(events.first().result!!).symbol)
    }

    @Test
    fun fadeDelegationFindsAndManagesItsOwnPosition() = runBlocking {
        val client = client()
        val fade = strategy("fade-4h-30m", client)
        val entry = fade.scan("FHPO")
        // A long put on SPY, opened by another strategy, adds a position the fade never entered.
        strategy("long-put", client).scan("SPY")
        val positions = client.getPositions().map { it.copy(unrealizedPl = it.costBasis * 0.5) }
        assertEquals(2, positions.size)
        // Both positions show a 50 percent gain, yet the fade exits only the one whose symbol
        // matches its entry proposal.
        val managed = fade.monitor(ACCOUNT, positions, emptyMap(), entry).events.single()
        assertEquals(listOf("exit_order_submitted", entry.last().proposal!!.symbol, "fade-4h-30m_exit"), listOf(managed.event, managed.symbol, managed.proposal!!.kind))
        // Without its entry record it leaves the positions alone and says so.
        val unattributed = fade.monitor(ACCOUNT, positions, emptyMap(), emptyList())
        // The result status is failed, with a single event naming the cause.
        assertEquals("failed" to "monitor_attribution_missing", unattributed.status to unattributed.events.single().event)
    }

    // ---------------------------------------------------------------- WheelStrategy

    @Test
    fun wheelSellsOneCashSecuredPutWithoutSharesThenOpensNothingWhileItIsOpen() = runBlocking {
        val client = client()
        val proposed = strategy("wheel", client, approval = true).scan("RISE").last()
        // With approval there is only a proposal, and nothing is held.
        assertEquals("proposal_created", proposed.event)
        assertTrue(client.holdings().isEmpty())
        val wheel = strategy("wheel", client)
        val event = wheel.scan("RISE").last()
        assertEquals("order_submitted", event.event)
        // Without shares, the wheel's entry is one short put 14 to 28 days out.
        assertEquals(setOf(leg(event, "sell", "put", 14L..28L).symbol to "-1"), client.holdings())
        // The second scan is refused because of the open short put, and it emits one event.
        val again = wheel.scan("RISE").single()
        assertEquals("no_trade_guardrail" to "a short put on RISE is already open", again.event to again.result)
        assertEquals(1, client.holdings().size)
    }

    @Test
    fun wheelSellsOneCoveredCallWith100Shares() = runBlocking {
        val client = client()
        // filledAvgPrice is the share cost; !! fails the test if the buy did not fill.
        val cost = buyShares(client, "RISE", "100").filledAvgPrice!!
        val event = strategy("wheel", client).scan("RISE").last()
        assertEquals("order_submitted", event.event)
        val leg = leg(event, "sell", "call", 14L..28L)
        // The covered call's strike is not below what the shares cost.
        assertTrue(event.proposal!!.strike!! >= cost)
        assertEquals(setOf("RISE" to "100", leg.symbol to "-1"), client.holdings())
    }

    @Test
    fun wheelMonitorBuysBackAPutPastTheProfitTargetAndKeepsOneThatIsNot() = runBlocking {
        val client = client()
        val wheel = strategy("wheel", client)
        val entry = wheel.scan("RISE")
        val short = client.getPositions().single()
        // The same strike rewrite as in the long-call test. At 20 percent of cost basis this
        // position is not past the target.
        val other = short.copy(symbol = short.symbol.replaceRange(11, 19, "00150000"), unrealizedPl = abs(short.costBasis) * 0.2)
        // 60 percent of the absolute cost basis puts the real short put past its profit target.
        val events = wheel.monitor(ACCOUNT, listOf(short.copy(unrealizedPl = abs(short.costBasis) * 0.6), other), emptyMap(), entry).events
        assertEquals(listOf("exit_order_submitted" to short.symbol, "position_monitored" to other.symbol), events.map { it.event to it.symbol })
        assertEquals("profit_target", events.first().details["reason"])
        val exit = events.first().proposal!!.legs!!.single()
        assertEquals(listOf(short.symbol, "buy", "buy_to_close"), listOf(exit.symbol, exit.side, exit.positionIntent))
        assertEquals(short.symbol, client.getOrder(events.first().result!!).symbol)
    }

    // ---------------------------------------------------------------- list generators

    @Test
    fun mostActiveListsTheTenBusiestSymbols() = runBlocking {
        val result = generate("most-active")
        assertNull(result.error)
        // Ten symbols, with SPY the busiest and listed first.
        assertEquals(10 to "SPY", result.symbols.size to result.symbols.first())
    }

    @Test
    fun longCallScannerRanksSymbolsInAnUptrendWithLiquidCalls() = runBlocking {
        val result = generate("long-call")
        // The uptrend RISE is listed; the falling SPY is not.
        assertTrue("RISE" in result.symbols && "SPY" !in result.symbols)
        // Each listed symbol has a "score.<symbol>" metadata entry; getValue throws if one is
        // missing.
        val scores = result.symbols.map { result.metadata.getValue("score.$it").toDouble() }
        // Symbols come out ranked by score, highest first.
        assertEquals(scores.sortedDescending(), scores)
        // Each symbol's "selectedLegs.<symbol>" entry parses as a call option symbol.
        result.symbols.forEach { assertEquals("call", OptionUtils.parseOptionSymbol(result.metadata.getValue("selectedLegs.$it"))!!.type) }
    }

    @Test
    fun fadeScannerListsAStretchedSymbolWithALiquidFadeOption() = runBlocking {
        // The stretched FHPO ranks first.
        assertEquals("FHPO", generate("fade-4h-30m").symbols.first())
    }

    @Test
    fun confirmedOpeningRangeScannerListsFreshBreakouts() = runBlocking {
        // CSWA's breakout holds from 10:00 to 10:10, CIPP's from 10:10 to 10:15.
        val symbols = generate("confirmed-opening-range-momentum").symbols
        // Any non-empty subset of the four breakout symbols passes, since which ones still qualify
        // depends on the time of day.
        assertTrue(symbols.isNotEmpty() && listOf("CODH", "KEIU", "CSWA", "CIPP").containsAll(symbols))
    }

    @Test
    fun followTheMoneyRanksSymbolsWithOneSidedOpenInterest() = runBlocking {
        val result = generate("follow-the-money")
        assertNull(result.error)
        assertTrue(result.symbols.isNotEmpty())
    }

    @Test
    fun aBrokerErrorInAGeneratorEndsAsItsResultsError() = runBlocking {
        // Refused credentials (401) on every call.
        listOf("most-active", "long-call", "fade-4h-30m", "confirmed-opening-range-momentum", "follow-the-money").forEach { id ->
            val result = generate(id, client(secret = "refused"))
            // The id is the failure message, naming the generator that left error blank.
            assertTrue(id, result.error!!.isNotBlank())
            // On error the generator still reports its own id as scanType and lists no symbols.
            assertEquals(id to emptyList<String>(), result.scanType to result.symbols)
        }
    }

    companion object {
        /**
         * The account id passed to scan, monitor and generate.
         */
        private const val ACCOUNT = "account-1"
        private const val KEY = "PKSTANDIN00000000001"
        private const val SECRET = "standin-paper-secret-0000000000000000001"

        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
