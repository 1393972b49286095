/*
 * Runs the trading, account-monitor and trade-sync workers end to end against BrokerStandIn
 * without WorkManager scheduling: each worker is built through the app's worker factory and its
 * doWork is called directly. Accounts are stored the way the accounts screen stores them, with
 * sealed credentials in a vault row. An AlpacaClient built from the same key places and reads
 * broker orders from the test side. Results are checked through strategy runs, monitor passes, the
 * premium ledger and activity snapshots. The broker's clock offset is state shared across the
 * class, so the one test that moves it resets it in a finally block.
 */
package com.solmevio.optionswheelhouse.workers

import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.api.AlpacaAccountActivity
import com.solmevio.optionswheelhouse.api.AlpacaClient
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import com.solmevio.optionswheelhouse.db.VaultEntity
import com.solmevio.optionswheelhouse.security.BrokerCredentials
import com.solmevio.optionswheelhouse.strategies.StrategyEvent
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.OptionSymbol
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(DeviceRunner::class)
class AccountMonitorMarketHoursTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()
    /**
     * Built from the same key and secret the working accounts are stored with, so it sees the
     * orders and positions the workers create, and its own orders reach them.
     */
    private val client = AlpacaClient(KEY, SECRET)

    @Test
    fun wheelShortPutIsMonitoredThenBoughtBackAtItsProfitTarget() = runBlocking<Unit> {
        val account = addAccount()
        // The profit_target of 10 in parametersJson is what the exit later reports as its reason.
        val schedule = ScheduleEntity(UUID.randomUUID().toString(), account.id, "Wheel SPY", "wheel", symbol = "SPY", scheduleType = "interval",
            intervalMinutes = 30, days = listOf(1, 2, 3, 4, 5), enabled = true, parametersJson = """{"profit_target":"10"}""")
        app.database.scheduleDao().insert(schedule)
        // The scheduler's own input data for this schedule runs one entry, which must submit an
        // order and record exactly one strategy run.
        assertEquals(Result.success(), work<TradingWorker>(TradingScheduler(app).createInputData(schedule, "schedule:${schedule.id}")))
        val entryRun = app.database.strategyRunDao().getAll().single()
        val entry = events(entryRun.eventsJson).single { it.event == "order_submitted" }
        val option = entry.proposal!!.symbol
        val credit = client.getOrder(entry.result!!).filledAvgPrice!!
        // netPremium is the fill price times the 100 multiplier: a 1.20 credit is recorded as
        // 120.0.
        assertEquals(credit * 100.0, entryRun.netPremium!!, 1e-6)

        // At the real clock the first monitor pass must see the option position and submit no
        // exit.
        assertEquals(Result.success(), work<AccountMonitorWorker>())
        val firstEvents = passEvents(entryRun.id)
        assertTrue(firstEvents.any { it.event == "position_monitored" && it.symbol == option })
        assertTrue(firstEvents.none { it.event == "exit_order_submitted" })

        // The stand-in's market runs on to the first later session in which the put lost 15% of its value.
        broker.clockOffset = (1L..17L).map(Duration::ofDays).first { shift ->
            val at = Instant.now().plus(shift)
            // A mid at or below 0.85 of the credit is a drop of at least 15%; with a 1.20 credit
            // the mid must be 1.02 or less.
            broker.market.isOpen(at) && broker.market.option(OptionSymbol.parse(option)!!, at)!!.quote.mid <= credit * 0.85
        }
        // finally resets the offset even when the worker throws, because broker is shared by every
        // test in the class.
        try {
            assertEquals(Result.success(), work<AccountMonitorWorker>())
        } finally {
            broker.clockOffset = Duration.ZERO
        }
        val exit = passEvents(entryRun.id).single { it.event == "exit_order_submitted" }
        // The exit must give profit_target as its reason and close the same option symbol the
        // entry opened.
        assertEquals("profit_target" to option, exit.details["reason"] to exit.symbol)
        val buyBack = client.getOrder(exit.result!!)
        assertEquals("filled", buyBack.status)
        val ledger = app.database.premiumLedgerDao().getByAccount(account.id)
        // Opening and closing each leave their own ledger kind, and the amounts sum to the
        // realised premium: a 1.20 credit bought back at 0.90 gives 0.30 times 100, 30.0.
        assertEquals(setOf("open_short", "close_short"), ledger.map { it.kind }.toSet())
        assertEquals((credit - buyBack.filledAvgPrice!!) * 100.0, ledger.sumOf { it.amount }, 1e-6)
    }

    @Test
    fun positionWithoutEntryRunIsReportedAndNotTradedWhileABrokerFailureIsRecorded() = runBlocking<Unit> {
        addAccount()
        // A wrong secret gives an account whose sealed credentials the broker refuses.
        val broken = addAccount(secret = "not-the-secret")
        val ask = client.getLatestStockQuote("FLAT").askPrice
        // The stock is bought straight on the broker, so no strategy run owns the resulting
        // position.
        client.submitOrder("FLAT", "1", "buy", "limit", ask + 0.05, "day", "unowned-${UUID.randomUUID()}", "buy_to_open")
        assertEquals(Result.success(), work<AccountMonitorWorker>())
        // The broken account's pass fails while the other still ends in success, so one broker
        // failure does not stop the rest of the pass.
        val (failed, pass) = app.database.monitorPassDao().getAll().partition { it.accountId == broken.id }
        assertEquals("failed", failed.single().status)
        assertEquals("account-monitor" to "success", pass.single().strategyId to pass.single().status)
        val report = events(pass.single().eventsJson).single { it.symbol == "FLAT" }
        assertEquals("monitor_pass" to "attention", report.event to report.status)
        // The unowned position is flagged for attention but left alone: no orders stay open and
        // the quantity is still 1.
        assertEquals("No strategy entry owns this position; it is not traded.", report.result)
        assertTrue(client.getOpenOrders().isEmpty())
        assertEquals("1", client.getPositions().single { it.symbol == "FLAT" }.qty)
    }

    @Test
    fun tradeResultsSyncMergesFillsAndFeesAfterItsCursorAndRecordsBrokerFailures() = runBlocking<Unit> {
        val account = addAccount()
        val broken = addAccount(secret = "not-the-secret")
        // A live account sits beside the paper ones and must end up with no activity snapshot at
        // all.
        val live = addAccount(environment = "live")
        val contract = client.getOptionContracts("FLAT", "call", 40.0, 60.0, 14, 40).first().symbol
        val quote = client.getOptionSnapshots(listOf(contract)).getValue(contract).latestQuote!!
        val bought = client.submitOrder(contract, "1", "buy", "limit", quote.askPrice + 0.05, "day", "sync-${UUID.randomUUID()}", "buy_to_open")
        // The worker returns failure because one account's sync failed, yet it still stores the
        // good account's fills and fees and the broken account's error text.
        assertEquals(Result.failure(), work<TradeResultsSyncWorker>())
        val snapshots = app.database.tradeActivitySnapshotDao()
        val first = snapshots.getByAccount(account.id)!!
        assertNull(first.lastError)
        assertTrue(activityOrders(first.fillsJson).contains(bought.id) && activityOrders(first.feesJson).contains(bought.id))
        assertEquals("Broker activity sync failed (HttpException).", snapshots.getByAccount(broken.id)!!.lastError)
        assertNull(snapshots.getByAccount(live.id))

        // A limit sell at 0.01 gives the sync a second fill after the cursor the first sync
        // stored.
        val sold = client.submitOrder(contract, "1", "sell", "limit", 0.01, "day", "sync-${UUID.randomUUID()}", "sell_to_close")
        work<TradeResultsSyncWorker>()
        val second = snapshots.getByAccount(account.id)!!
        // The cursor must move forward, and merging must not duplicate stored activities: ids stay
        // unique while both orders appear in fills and fees.
        assertTrue(second.activityCursorAt!! > first.activityCursorAt!!)
        val fills = Json.decodeFromString(ListSerializer(AlpacaAccountActivity.serializer()), second.fillsJson)
        assertEquals(fills.size, fills.map { it.id }.toSet().size)
        assertTrue(fills.map { it.orderId }.containsAll(listOf(bought.id, sold.id)))
        assertTrue(activityOrders(second.feesJson).containsAll(listOf(bought.id, sold.id)))
    }

    /** The same vault and DAO calls as AccountsViewModel.addAccount, with approval off so paper orders are sent. */
    private suspend fun addAccount(secret: String = SECRET, environment: String = "paper"): AccountEntity {
        // The sealed iv, tag and ciphertext go into a vault row under the account id, so a wrong
        // secret here yields an account the broker refuses.
        val sealed = app.vaultManager.sealCredentials(BrokerCredentials(key = KEY, secret = secret))
        val now = Instant.now().toString()
        // environment fills both the broker id, such as alpaca-paper, and the environment column.
        val account = AccountEntity(UUID.randomUUID().toString(), "Paper", "Alpaca", "alpaca-$environment", environment, "****0001", now, now, false, 1)
        app.database.vaultDao().insert(VaultEntity(account.id, sealed.iv, sealed.tag, sealed.ciphertext))
        app.database.accountDao().insert(account)
        return account
    }

    /**
     * The cast is needed because only CoroutineWorker has a suspending doWork that can be awaited
     * here; every worker passed in must be one.
     */
    private suspend inline fun <reified W : ListenableWorker> work(input: Data = Data.EMPTY): Result =
        (TestListenableWorkerBuilder<W>(app).setWorkerFactory(app.workManagerConfiguration.workerFactory).setInputData(input).build()
            as CoroutineWorker).doWork()

    /**
     * Reverses the rows getRecentForRun returns and flattens every pass's events into one list.
     */
    private suspend fun passEvents(runId: String) = app.database.monitorPassDao().getRecentForRun(runId).asReversed().flatMap { events(it.eventsJson) }

    private fun events(json: String) = Json.decodeFromString(ListSerializer(StrategyEvent.serializer()), json)

    private fun activityOrders(json: String) =
        Json.decodeFromString(ListSerializer(AlpacaAccountActivity.serializer()), json).map { it.orderId }

    companion object {
        const val KEY = "PKSTANDIN00000000001"
        const val SECRET = "standin-paper-secret-0000000000000000001"
        /**
         * Kept in the companion so tests can move its clock and read its market while the class
         * setup points the app at it.
         */
        val broker = BrokerStandIn(File("stubs/data"))

        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(broker, ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
