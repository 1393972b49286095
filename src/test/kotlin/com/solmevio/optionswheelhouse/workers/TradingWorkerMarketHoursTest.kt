/*
 * Drives TradingWorker end to end against BrokerStandIn. Each test writes an account, with its
 * sealed broker keys, and a schedule straight into the app's Room database. It then runs the
 * worker once through the app's own worker factory and reads back the run rows, their JSON event
 * logs, the broker's orders and positions and the schedule's next WorkManager entry. addAccount
 * must come before schedule, because a schedule takes the account's id.
 */
package com.solmevio.optionswheelhouse.workers

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.api.AlpacaClient
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import com.solmevio.optionswheelhouse.db.StrategyRunEntity
import com.solmevio.optionswheelhouse.db.SymbolListEntity
import com.solmevio.optionswheelhouse.db.VaultEntity
import com.solmevio.optionswheelhouse.security.BrokerCredentials
import com.solmevio.optionswheelhouse.security.RestoreSafetyGate
import com.solmevio.optionswheelhouse.strategies.GeneratedListPublisher
import com.solmevio.optionswheelhouse.strategies.StrategyEvent
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(DeviceRunner::class)
class TradingWorkerMarketHoursTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()
    /**
     * This is a getter, not a stored list: every read queries the run table again, so a list read
     * before work() cannot go stale in later assertions.
     */
    private val runs get() = runBlocking { app.database.strategyRunDao().getAll() }

    @Test
    fun wheelScheduleOnPaperAccountSubmitsItsOrderAndIsReArmed() = runBlocking<Unit> {
        val schedule = schedule(addAccount(), symbol = "RISE")
        assertEquals(Result.success(), work(schedule))
        val run = runs.single()
        // A successful wheel run is expected to charge exactly one daily credit; pairing status
        // and cost puts both in one failure message.
        assertEquals("success" to 1, run.status to run.creditCost)
        val entry = events(run).single { it.event == "order_submitted" }
        // The order id comes from the event's result field and is fetched back from the broker
        // with the same key pair, so the order must really have reached the broker.
        val order = AlpacaClient(KEY, SECRET).getOrder(entry.result!!)
        assertEquals(entry.proposal!!.symbol, order.symbol)
        // A prefix check, so the order may be on the stock itself or on an option whose symbol
        // begins with the underlying.
        assertTrue(order.symbol.startsWith("RISE"))
        // lastRunDate holds today's ISO date in MarketSchedule.zone, not in the device's zone.
        assertEquals(LocalDate.now(MarketSchedule.zone).toString(), app.database.scheduleDao().getById(schedule.id)!!.lastRunDate)
        // Re-arming shows as exactly one ENQUEUED entry under the unique name strategy:<schedule
        // id>.
        val next = WorkManager.getInstance(app).getWorkInfosForUniqueWork("strategy:${schedule.id}").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), next.map { it.state })
    }

    @Test
    fun unlicensedStrategyAndSpentDailyCreditsAreRefusedAsFailedRuns() = runBlocking<Unit> {
        val account = addAccount()
        // iron-condors has no licence on this device, so the worker returns failure yet still
        // writes a failed run row with the message below.
        assertEquals(Result.failure(), work(schedule(account, strategyId = "iron-condors", symbol = "SPY")))
        val refused = runs.single()
        assertEquals("failed" to "The strategy is not licensed on this device.", refused.status to refused.error)
        // Thirteen successful one-credit wheel runs for this account, dated now, use up the daily
        // allowance that the message below puts at 13.
        repeat(13) {
            app.database.strategyRunDao().insert(StrategyRunEntity(UUID.randomUUID().toString(), account.id, account.name, "manual",
                "wheel", "Wheel Strategy", listOf("FLAT"), 1, Instant.now().toString(), status = "success"))
        }
        assertEquals(Result.failure(), work(schedule(account, symbol = "FLAT")))
        // This filter drops the refused run and the 13 seeded ones (each cost 1), leaving the new
        // uncharged run: 1 + 13 + 1 = 15 rows in all.
        val spent = runs.single { it.id != refused.id && it.creditCost == 0 && it.strategyId == "wheel" }
        assertEquals("failed" to "All 13 daily run credits are used for today.", spent.status to spent.error)
        assertTrue(events(spent).none { it.event == "order_submitted" })
    }

    @Test
    fun refreshBeforeRunListSchedulePublishesMostActiveAndTradesFromIt() = runBlocking<Unit> {
        val account = addAccount()
        // symbol = null gives a list target with no symbol, and refresh-before-run asks for a
        // fresh most-active list before trading.
        val schedule = schedule(account, symbol = null, policy = "refresh-before-run", scanType = "most-active")
        assertEquals(Result.success(), work(schedule))
        // latestId derives the published list's fixed id from the scan type and account id, so no
        // search is needed.
        val list = app.database.symbolListDao().getById(GeneratedListPublisher.latestId("most-active", account.id))!!
        assertEquals("Most-Active List Generator - Latest", list.name)
        // The list must hold exactly the symbols of the broker's market file, compared as sets so
        // order does not matter.
        assertEquals(broker.market.symbols.keys, list.symbols.toSet())
        val run = runs.single()
        assertEquals("success" to list.symbols, run.status to run.symbols)
        val events = events(run)
        assertTrue(events.any { it.event == "list_generated" })
        // The single order goes to the list's first symbol.
        assertEquals(list.symbols.first(), events.single { it.event == "order_submitted" }.symbol)
    }

    @Test
    fun accountRequiringApprovalGetsAProposalAndNoOrder() = runBlocking<Unit> {
        // With approval set on the account, the worker is expected to stop at a proposal.
        assertEquals(Result.success(), work(schedule(addAccount(approval = true), symbol = "SINK")))
        val run = runs.single()
        val proposal = events(run).single { it.event == "proposal_created" }.proposal!!
        assertEquals("success" to "cash_secured_put", run.status to proposal.kind)
        assertTrue(events(run).none { it.event == "order_submitted" })
        // The broker holds no position in the proposed symbol, so nothing was filled behind the
        // proposal.
        assertTrue(AlpacaClient(KEY, SECRET).getPositions().none { it.symbol == proposal.symbol })
    }

    @Test
    fun unusableTargetsFailTheRunWhileSkippedSchedulesRecordNothing() = runBlocking<Unit> {
        val account = addAccount()
        val otherAccountsList = SymbolListEntity("generated", "Most-Active List Generator - Latest", listOf("SPY"), true, "most-active",
            Instant.now().toString(), sourceAccountId = "another-account").also { app.database.symbolListDao().insert(it) }
        // The stored schedule is switched by update to a list whose sourceAccountId is another
        // account, and the worker must refuse it.
        assertEquals(Result.failure(), work(schedule(account, symbol = null).copy(listId = otherAccountsList.id).also { app.database.scheduleDao().update(it) }))
        assertEquals("The saved list is unavailable to this account.", runs.single().error)
        // Deleting the vault row leaves the account with no broker keys.
        val noVault = addAccount().also { app.database.vaultDao().delete(it.id) }
        assertEquals(Result.failure(), work(schedule(noVault, symbol = "FLAT")))
        assertEquals("Broker credentials are unavailable for this account.", runs.single { it.accountId == noVault.id }.error)
        // The vault now holds a secret the broker does not pair with KEY, so every broker call
        // answers 401.
        val wrongSecret = addAccount(secret = "not-the-secret")
        work(schedule(wrongSecret, symbol = "FLAT"))
        // The broker's refusal of a wrong key pair is what the run shows.
        assertEquals("failed" to "HTTP 401 Unauthorized", runs.single { it.accountId == wrongSecret.id }.let { it.status to it.error })

        val moved = schedule(account, symbol = "FLAT")
        // The input is built from a copy naming an account the stored row does not have; the
        // worker is expected to skip it with success.
        assertEquals(Result.success(), work(moved.copy(accountId = "previous-account")))
        // With a restore pending, the same unchanged schedule is skipped as well.
        RestoreSafetyGate.setPending(app, true)
        assertEquals(Result.success(), work(moved))
        // Only the three failed runs exist; the two skipped attempts wrote no row.
        assertEquals(3, runs.size)
    }

    /** The same vault and DAO calls as AccountsViewModel.addAccount; approval off (as a restored row may have it) sends paper orders. */
    private suspend fun addAccount(approval: Boolean = false, secret: String = SECRET): AccountEntity {
        // The sealed iv, tag and ciphertext are stored under the account's id, which is why
        // deleting that row makes the keys unavailable.
        val sealed = app.vaultManager.sealCredentials(BrokerCredentials(key = KEY, secret = secret))
        val now = Instant.now().toString()
        val account = AccountEntity(UUID.randomUUID().toString(), "Paper", "Alpaca", "alpaca-paper", "paper", "****0001", now, now, approval, 1)
        app.database.vaultDao().insert(VaultEntity(account.id, sealed.iv, sealed.tag, sealed.ciphertext))
        app.database.accountDao().insert(account)
        return account
    }

    /**
     * A null symbol makes a list target whose list id the caller sets later. Every schedule runs
     * every 30 minutes on days 1 to 5 and is inserted before it is returned.
     */
    private suspend fun schedule(account: AccountEntity, strategyId: String = "wheel", symbol: String?, policy: String = "saved", scanType: String? = null) =
        ScheduleEntity(UUID.randomUUID().toString(), account.id, "Test", strategyId, if (symbol == null) "list" else "symbol", symbol,
            scheduleType = "interval", intervalMinutes = 30, days = listOf(1, 2, 3, 4, 5), enabled = true, listPolicy = policy, scanType = scanType)
            .also { app.database.scheduleDao().insert(it) }

    /**
     * Uses the app's own worker factory, so the worker gets its production dependencies, and calls
     * doWork directly; only what the worker enqueues reaches WorkManager.
     */
    private suspend fun work(schedule: ScheduleEntity): Result = TestListenableWorkerBuilder<TradingWorker>(app)
        .setWorkerFactory(app.workManagerConfiguration.workerFactory)
        .setInputData(TradingScheduler(app).createInputData(schedule, "schedule:${schedule.id}")).build().doWork()

    private fun events(run: StrategyRunEntity) = Json.decodeFromString(ListSerializer(StrategyEvent.serializer()), run.eventsJson)

    companion object {
        // KEY and SECRET must match an account in stubs/data/accounts.json, because BrokerStandIn
        // authorises every request against that file.
        const val KEY = "PKSTANDIN00000000001"
        const val SECRET = "standin-paper-secret-0000000000000000001"
        // One broker serves the whole class, so its orders, positions, cash and per-minute request
        // budget carry over from test to test.
        val broker = BrokerStandIn(File("stubs/data"))

        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(broker, ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
