package com.solmevio.optionswheelhouse.workers

import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import com.solmevio.optionswheelhouse.db.StrategyRunEntity
import com.solmevio.optionswheelhouse.db.SymbolListEntity
import com.solmevio.optionswheelhouse.strategies.GeneratedListPublisher
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** Sunday clock: the market is closed. */
@RunWith(DeviceRunner::class)
class WorkersClosedMarketTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()
    private val scheduler = TradingScheduler(app)

    @Test
    fun scheduledRunsOutsideMarketHoursRecordNothingAndAreReArmedWhileDeletedOnesEndQuietly() = runBlocking<Unit> {
        val schedule = schedule("wheel-weekdays", "once", time = "10:00", days = listOf(1, 2, 3, 4, 5))
        // A once schedule at 10:00 on days 1 to 5, run while closed, must succeed and write no run
        // row.
        assertEquals(Result.success(), work<TradingWorker>(scheduler.createInputData(schedule, "schedule:${schedule.id}")))
        val scanner = ScannerScheduleEntity("scan-hourly", "acct", "Scan", "most-active", "interval", intervalMinutes = 60,
            days = listOf(1, 2, 3, 4, 5), enabled = true).also { app.database.scannerScheduleDao().insert(it) }
        // The same holds for a scanner schedule, whose entry is kept under scanner:<id>.
        assertEquals(Result.success(), work<ScannerWorker>(scheduler.createScannerInputData(scanner, "schedule:${scanner.id}")))
        // This copy is never inserted, so no stored row exists for it, and the worker must end
        // with success and arm nothing.
        val deleted = schedule.copy(id = "deleted")
        assertEquals(Result.success(), work<TradingWorker>(scheduler.createInputData(deleted, "schedule:deleted")))

        assertTrue(app.database.strategyRunDao().getAll().isEmpty())
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states("strategy:${schedule.id}"))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states("scanner:${scanner.id}"))
        // The deleted schedule leaves no work under its name at all.
        assertEquals(emptyList<WorkInfo.State>(), states("strategy:deleted"))
    }

    @Test
    fun accountMonitorOutsideItsWindowRecordsNothingAndArmsTheNextSlot() = runBlocking<Unit> {
        // The ids already under account-monitor are noted so that the entry this run adds can be
        // told apart.
        val before = WorkManager.getInstance(app).getWorkInfosForUniqueWork("account-monitor").get().map { it.id }
        assertEquals(Result.success(), work<AccountMonitorWorker>())
        assertTrue(app.database.monitorPassDao().getAll().isEmpty())
        // single fails if the worker enqueued no new entry or more than one.
        val next = WorkManager.getInstance(app).getWorkInfosForUniqueWork("account-monitor").get().single { it.id !in before }
        assertEquals(WorkInfo.State.ENQUEUED, next.state)
        // Sunday 10:00 New York to Monday's first slot, 09:30:12.
        assertTrue(next.initialDelayMillis in TimeUnit.HOURS.toMillis(23)..TimeUnit.HOURS.toMillis(24))
    }

    @Test
    fun listMaintenanceKeepsTenHistoryListsPerScanTypeAndAccountAndThoseASchedulesUses() = runBlocking<Unit> {
        val lists = app.database.symbolListDao()
        // Each history list, <account>-<day>, is created at 15:00 UTC on that day; the loops add
        // twelve for account a and three for b, so a-1 is the oldest.
        fun history(account: String, day: Int) = SymbolListEntity("$account-$day", "Most-Active List Generator - 202612%02d".format(day),
            listOf("SPY"), true, "most-active", "2026-12-%02dT15:00:00Z".format(day), sourceAccountId = account)
        (1..12).forEach { lists.insert(history("a", it)) }
        (1..3).forEach { lists.insert(history("b", it)) }
        // Account a's latest list, stored under the fixed id that latestId gives.
        lists.insert(history("a", 0).copy(id = GeneratedListPublisher.latestId("most-active", "a")))
        // A schedule still points at a-1, the oldest list of account a.
        schedule("uses-oldest", "once", time = "10:00", days = listOf(1), listId = "a-1")
        assertEquals(Result.success(), work<ListMaintenanceWorker>())
        // Only a-2 goes: a keeps its newest ten (a-3 to a-12) plus a-1, which a schedule uses, and
        // b has fewer than ten.
        assertEquals(listOf("a-2"), (listOf("a-1", "a-2") + (1..3).map { "b-$it" }).filter { lists.getById(it) == null })
        // 16 rows went in (12 + 3 + the latest list) and one was removed.
        assertEquals(15, lists.getAll().size)
    }

    @Test
    fun activationRefreshMeetsTheStandInsRefusalOnlyWhenALicenceRowExists() = runBlocking<Unit> {
        val refused = service.refusedActivations
        // With no licence row the worker asks for a retry and makes no activation call, as the
        // unchanged count shows.
        assertEquals(Result.retry(), work<ActivationRefreshWorker>())
        assertEquals(refused, service.refusedActivations)
        // A licence row as importLicense stores it: the device identity first, then the licence text.
        app.licenseManager.signDevicePayload("identity")
        val dao = app.database.licenseDao()
        // getLicense is non-null because signDevicePayload has just stored the identity row; only
        // its licence text is replaced, naming strategy:iron-condors.
        dao.insert(dao.getLicense()!!.copy(licenseJson = """{"payload":{"licenseId":"L-1","products":["strategy:iron-condors"]},"signature":"AAAA"}"""))
        assertEquals(Result.retry(), work<ActivationRefreshWorker>())
        // Now the worker does call activation; the service refuses it once, and the worker again
        // asks for a retry.
        assertEquals(refused + 1, service.refusedActivations)
        // A refused activation leaves the product unlicensed.
        assertFalse(app.licenseManager.isLicensed("strategy:iron-condors"))
    }

    @Test
    fun startupMarksRunningRunsInterruptedCatchesUpMissedOnceSchedulesAndReArmsEnabledOnes() = runBlocking<Unit> {
        // A run still in the running state, started an hour ago.
        app.database.strategyRunDao().insert(StrategyRunEntity("left-running", "acct", "Paper", "manual", "wheel", "Wheel Strategy",
            listOf("SPY"), 1, Instant.now().minusSeconds(3600).toString(), status = "running"))
        // Three once schedules at 09:45 on all seven days: one missed, one already run today by
        // its lastRunDate, and one disabled.
        val missed = schedule("missed", "once", time = "09:45", days = (0..6).toList())
        val ranToday = schedule("ran-today", "once", time = "09:45", days = (0..6).toList(), lastRunDate = LocalDate.now(MarketSchedule.zone).toString())
        val disabled = schedule("disabled", "once", time = "09:45", days = (0..6).toList(), enabled = false)
        val scanner = ScannerScheduleEntity("scan", "acct", "Scan", "most-active", "once", time = "10:30", days = listOf(1), enabled = true)
            .also { app.database.scannerScheduleDao().insert(it) }

        StartupScheduler(app, app.database).checkAndSchedule()
        // Polls up to 100 times at 100 ms, about ten seconds, until the scanner's entry appears.
        // The loop never fails by itself; the assertions below do.
        repeat(100) { if (states("scanner:${scanner.id}").isEmpty()) Thread.sleep(100) }

        val run = app.database.strategyRunDao().getById("left-running")!!
        assertEquals("interrupted", run.status)
        // startsWith accepts any text after the fixed opening sentence.
        assertTrue(run.error!!.startsWith("Application stopped before this run completed."))
        // Only the missed schedule gets a catch-up-<id> entry.
        assertEquals(1, states("catch-up-${missed.id}").size)
        assertEquals(emptyList<WorkInfo.State>(), states("catch-up-${ranToday.id}") + states("catch-up-${disabled.id}") + states("strategy:${disabled.id}"))
        // The missed and ran-today schedules and the scanner are each re-armed with one ENQUEUED
        // entry, while the disabled one gets none.
        assertEquals(List(3) { WorkInfo.State.ENQUEUED }, states("strategy:${missed.id}") + states("strategy:${ranToday.id}") + states("scanner:${scanner.id}"))
    }

    /**
     * A non-null listId makes a list target with no symbol; otherwise the target is SPY. Every row
     * belongs to acct and uses its id as its name.
     */
    private suspend fun schedule(id: String, type: String, time: String? = null, days: List<Int>, listId: String? = null,
                                 lastRunDate: String? = null, enabled: Boolean = true) =
        ScheduleEntity(id, "acct", id, "wheel", if (listId == null) "symbol" else "list", if (listId == null) "SPY" else null, listId,
            type, time, days = days, enabled = enabled, lastRunDate = lastRunDate).also { app.database.scheduleDao().insert(it) }

    /**
     * Returns an empty list when nothing was ever enqueued under the name.
     */
    private fun states(uniqueName: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get().map { it.state }

    /**
     * The worker type is reified so it can be built by class, and the cast reaches
     * CoroutineWorker's suspend doWork; a worker of any other base class throws ClassCastException
     * here.
     */
    private suspend inline fun <reified W : ListenableWorker> work(input: Data = Data.EMPTY): Result =
        (TestListenableWorkerBuilder<W>(app).setWorkerFactory(app.workManagerConfiguration.workerFactory).setInputData(input).build()
            as CoroutineWorker).doWork()

    companion object {
        // Kept in the companion so tests read refusedActivations from the same service the app
        // talks to.
        val service = ServiceStandIn(File("stubs/data/app-update.json"))

        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), service)
    }
}
