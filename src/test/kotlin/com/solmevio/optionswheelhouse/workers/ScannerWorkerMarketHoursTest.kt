/*
 * Runs ScannerWorker directly through the app's worker factory against BrokerStandIn, using the
 * same input data TradingScheduler builds for a scanner schedule. Each test stores an account and
 * a scanner schedule, then checks the published symbol lists, the strategy run the worker records
 * and the schedule's last run date. One test follows a successful scanner across two runs, and the
 * other shows that an unlicensed scanner and a refused broker both fail without publishing any
 * list.
 */
package com.solmevio.optionswheelhouse.workers

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.db.VaultEntity
import com.solmevio.optionswheelhouse.security.BrokerCredentials
import com.solmevio.optionswheelhouse.strategies.GeneratedListPublisher
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(DeviceRunner::class)
class ScannerWorkerMarketHoursTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()

    @Test
    fun mostActiveScannerPublishesLatestAndMovesThePreviousIntoDatedHistory() = runBlocking<Unit> {
        val scanner = scanner("most-active")
        // The first run publishes a Latest list holding every symbol in the broker's market and
        // records a successful run with those same symbols.
        assertEquals(Result.success(), work(scanner))
        val latest = app.database.symbolListDao().getById(GeneratedListPublisher.latestId("most-active", scanner.accountId))!!
        assertEquals("Most-Active List Generator - Latest", latest.name)
        assertEquals(broker.market.symbols.keys, latest.symbols.toSet())
        val run = app.database.strategyRunDao().getAll().single()
        assertEquals(listOf("scanner:most-active", "success"), listOf(run.strategyId, run.status))
        assertEquals(latest.symbols, run.symbols)
        // Only a successful run stamps lastRunDate on the schedule.
        assertNotNull(app.database.scannerScheduleDao().getById(scanner.id)!!.lastRunDate)

        // A second run replaces Latest and moves the earlier symbols into a history list with a
        // date suffix, so exactly one other list exists.
        assertEquals(Result.success(), work(scanner))
        val history = app.database.symbolListDao().getAll().single { it.id != latest.id }
        assertEquals("Most-Active List Generator - 20261214" to latest.symbols, history.name to history.symbols)
    }

    @Test
    fun paidScannerOnUnlicensedDeviceAndRefusedBrokerEndAsFailedRunsWithoutAList() = runBlocking<Unit> {
        // No licence is installed, so the paid follow-the-money scanner fails and its run records
        // the licensing error.
        assertEquals(Result.failure(), work(scanner("follow-the-money")))
        val run = app.database.strategyRunDao().getAll().single()
        assertEquals("failed" to "The scanner is not licensed on this device.", run.status to run.error)
        // This account's broker refuses the credentials instead of the licence check failing.
        val refused = scanner("most-active", secret = "not-the-secret")
        assertEquals(Result.failure(), work(refused))
        val failed = app.database.strategyRunDao().getAll().single { it.accountId == refused.accountId }
        assertEquals("failed", failed.status)
        // The failure is logged as a scanner_failed event, lastRunDate stays null so the run does
        // not count as done, and neither failure publishes a list.
        assertTrue(failed.eventsJson.contains("scanner_failed"))
        assertNull(app.database.scannerScheduleDao().getById(refused.id)!!.lastRunDate)
        assertTrue(app.database.symbolListDao().getAll().isEmpty())
    }

    /** A scanner schedule on an account stored with the same vault and DAO calls as AccountsViewModel.addAccount. */
    private suspend fun scanner(scanType: String, secret: String = "standin-paper-secret-0000000000000000001"): ScannerScheduleEntity {
        // Only the secret varies between callers; a wrong one makes the broker refuse the account.
        val sealed = app.vaultManager.sealCredentials(BrokerCredentials(key = "PKSTANDIN00000000001", secret = secret))
        val now = Instant.now().toString()
        val account = AccountEntity(UUID.randomUUID().toString(), "Paper", "Alpaca", "alpaca-paper", "paper", "****0001", now, now, true, 1)
        app.database.vaultDao().insert(VaultEntity(account.id, sealed.iv, sealed.tag, sealed.ciphertext))
        app.database.accountDao().insert(account)
        // also inserts the schedule and returns the same entity that was stored.
        return ScannerScheduleEntity(UUID.randomUUID().toString(), account.id, "Scan", scanType, "interval", intervalMinutes = 60,
            days = listOf(1, 2, 3, 4, 5), enabled = true).also { app.database.scannerScheduleDao().insert(it) }
    }

    /**
     * Input comes from the scheduler with a schedule:<id> tag, and doWork runs at once without
     * WorkManager's queue.
     */
    private suspend fun work(scanner: ScannerScheduleEntity): Result = TestListenableWorkerBuilder<ScannerWorker>(app)
        .setWorkerFactory(app.workManagerConfiguration.workerFactory)
        .setInputData(TradingScheduler(app).createScannerInputData(scanner, "schedule:${scanner.id}")).build().doWork()

    companion object {
        // Shared through the companion so tests can read the market's symbols that the class setup
        // serves.
        val broker = BrokerStandIn(File("stubs/data"))

        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(broker, ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
