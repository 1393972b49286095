/*
 * Exercises the Room DAOs of app.database directly. It covers round trips for accounts, symbol
 * lists, strategy schedules and scanner schedules, and flow queries that emit again after an
 * insert. It also covers AccountScheduleSeeder.copyTo, which forks one account's schedules and
 * scanners onto another account. Rows come from the builders at the bottom and are compared as
 * whole entities, so any field a DAO drops or alters fails an equality. The flow test expects
 * every table to start empty, and the copyTo test reads the seeder's rows back to confirm its
 * return value matches the database.
 */
package com.solmevio.optionswheelhouse.db

import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(DeviceRunner::class)
class DatabaseTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()
    /**
     * A getter, so every use reads app.database anew instead of keeping one instance from
     * construction.
     */
    private val db get() = app.database

    @Test
    fun accountsListsAndSchedulesRoundTripThroughTheirDaos() = runBlocking<Unit> {
        // The live database must report version 13, the same version the migration tests bring old
        // files up to.
        assertEquals(13, db.openHelper.writableDatabase.version)
        val older = account("a1", "2026-01-01T00:00:00Z")
        val newer = account("a0", "2026-02-01T00:00:00Z").copy(environment = "live", requireApproval = false, maxContracts = 3)
        db.accountDao().insert(newer)
        db.accountDao().insert(older)
        // The order is neither by insertion nor by id, since a0 was inserted first and sorts
        // first; the row with the earlier createdAt comes first.
        assertEquals(listOf(older, newer), db.accountDao().getAll())
        assertEquals(newer, db.accountDao().getById("a0"))
        db.accountDao().delete(newer)
        assertNull(db.accountDao().getById("a0"))

        // Every optional field is set, so the round trip covers them all, including the symbols
        // list column.
        val list = SymbolListEntity("l1", "Mine", listOf("SPY", "QQQ"), isSystem = true, scanType = "most-active", generatedAt = "2026-12-11T14:35:00Z", metadataJson = """{"n":2}""", sourceAccountId = "a1")
        db.symbolListDao().insert(list)
        db.symbolListDao().insert(SymbolListEntity("l2", "Other", listOf()))
        assertEquals(list, db.symbolListDao().getById("l1"))
        assertEquals(listOf("Mine", "Other"), db.symbolListDao().getAll().map { it.name })
        // Only the rows that existed are counted.
        assertEquals(2, db.symbolListDao().deleteByIds(listOf("l1", "l2", "missing")))
        // l1 is already gone, so the same delete now counts nothing.
        assertEquals(0, db.symbolListDao().deleteByIds(listOf("l1")))
        assertEquals(emptyList<SymbolListEntity>(), db.symbolListDao().getAll())

        val schedule = schedule("s1", "a1")
        db.scheduleDao().insert(schedule)
        assertEquals(schedule, db.scheduleDao().getById("s1"))
        // update rewrites the row with id s1, and the read through getAll must see exactly the new
        // field values.
        db.scheduleDao().update(schedule.copy(enabled = false, lastRunDate = "2026-12-11", lastRunSlot = "09:35", lastRunKind = "schedule"))
        assertEquals(schedule.copy(enabled = false, lastRunDate = "2026-12-11", lastRunSlot = "09:35", lastRunKind = "schedule"), db.scheduleDao().getAll().single())
        db.scheduleDao().delete(schedule)
        assertNull(db.scheduleDao().getById("s1"))

        val scanner = scanner("c1", "a1")
        db.scannerScheduleDao().insert(scanner)
        assertEquals(scanner, db.scannerScheduleDao().getById("c1"))
        // Replacing days with a one-element list checks that an updated list column reads back
        // exactly as written.
        db.scannerScheduleDao().update(scanner.copy(lastRunDate = "2026-12-11", days = listOf(1)))
        assertEquals(listOf(scanner.copy(lastRunDate = "2026-12-11", days = listOf(1))), db.scannerScheduleDao().getAll())
        db.scannerScheduleDao().delete(scanner)
        assertEquals(emptyList<ScannerScheduleEntity>(), db.scannerScheduleDao().getAll())
    }

    @Test
    fun flowQueriesEmitAfterAnInsert() = runBlocking<Unit> {
        // Waits for the flow's first (empty) result, inserts, and returns the next emission.
        suspend fun <T> emitsAfter(flow: Flow<List<T>>, insert: suspend () -> Unit): List<T> {
            // UNLIMITED capacity keeps send from suspending, so the collector never waits on the
            // test to receive.
            val emissions = Channel<List<T>>(Channel.UNLIMITED)
            // Collecting on Dispatchers.IO lets the flow run off the thread that runBlocking holds
            // while the test waits in receive.
            val collector = launch(Dispatchers.IO) { flow.collect { emissions.send(it) } }
            try {
                // The first emission must be the empty list, which holds only when the table
                // starts empty.
                assertEquals(emptyList<T>(), withTimeout(10_000) { emissions.receive() })
                insert()
                // The timeouts make a flow that never emits again fail after ten seconds instead
                // of hanging the test.
                return withTimeout(10_000) { emissions.receive() }
            } finally {
                // The flow never completes and runBlocking waits for its child jobs, so without
                // this cancel the test would not return.
                collector.cancel()
            }
        }
        val account = account("a1", "2026-01-01T00:00:00Z")
        assertEquals(listOf(account), emitsAfter(db.accountDao().getAllFlow()) { db.accountDao().insert(account) })
        val list = SymbolListEntity("l1", "Mine", listOf("SPY"))
        assertEquals(listOf(list), emitsAfter(db.symbolListDao().getAllFlow()) { db.symbolListDao().insert(list) })
        val schedule = schedule("s1", "a1")
        assertEquals(listOf(schedule), emitsAfter(db.scheduleDao().getAllFlow()) { db.scheduleDao().insert(schedule) })
        val scanner = scanner("c1", "a1")
        assertEquals(listOf(scanner), emitsAfter(db.scannerScheduleDao().getAllFlow()) { db.scannerScheduleDao().insert(scanner) })
    }

    @Test
    fun copyToGivesTheNewAccountOneCopyOfEachScheduleAndOrphanScanners() = runBlocking<Unit> {
        db.accountDao().insert(account("a1", "2026-01-01T00:00:00Z"))
        db.accountDao().insert(account("a2", "2026-02-01T00:00:00Z"))
        db.symbolListDao().insert(SymbolListEntity("scan-list", "Most active", listOf("SPY"), scanType = "most-active", sourceAccountId = "a1"))
        db.symbolListDao().insert(SymbolListEntity("saved", "Saved", listOf("SPY")))
        // unused-active and orphan are scan lists from a1 that no schedule references.
        db.symbolListDao().insert(SymbolListEntity("unused-active", "Most active 2", listOf("QQQ"), scanType = "most-active", sourceAccountId = "a1"))
        db.symbolListDao().insert(SymbolListEntity("orphan", "Rising", listOf("RISE"), scanType = "trend-stock", sourceAccountId = "a1"))
        // This schedule targets a scan list and carries last-run fields, so its copy must drop
        // both.
        val fromScanList = schedule("s1", "a1").copy(targetType = "list", symbol = null, listId = "scan-list", lastRunDate = "2026-12-11", lastRunSlot = "09:35", lastRunKind = "schedule")
        val fromSavedList = schedule("s2", "a1").copy(targetType = "list", symbol = null, listId = "saved")
        db.scheduleDao().insert(fromScanList)
        db.scheduleDao().insert(fromSavedList)
        // A logical schedule that already has a fork on a2 gets no further copy.
        db.scheduleDao().insert(schedule("s3", "a1"))
        // A fork id is the source id, then :copy:, then the target account id; this one already
        // exists for s3.
        db.scheduleDao().insert(schedule("s3:copy:a2", "a2"))
        db.scannerScheduleDao().insert(scanner("c1", "a1"))

        val copied = AccountScheduleSeeder(db).copyTo("a2")

        // The copy of s1 loses its listId and last-run fields, and gains listPolicy
        // refresh-before-run plus the list's scanType. The copy of s2, on a saved list, keeps its
        // listId. s3 gets no copy.
        assertEquals(
            listOf(
                fromScanList.copy(id = "s1:copy:a2", accountId = "a2", listId = null, lastRunDate = null, lastRunSlot = null, lastRunKind = null, listPolicy = "refresh-before-run", scanType = "most-active"),
                fromSavedList.copy(id = "s2:copy:a2", accountId = "a2"),
            ),
            copied.strategies,
        )
        // Both unused scan lists are orphans, but the copied most-active scanner already covers
        // that type, so only trend-stock gets a one-time scanner.
        assertEquals(
            listOf(
                scanner("c1:copy:a2", "a2"),
                ScannerScheduleEntity("orphan-scan:trend-stock:a2", "a2", "Create trend-stock list", "trend-stock", "once", time = "09:35", days = listOf(1, 2, 3, 4, 5), enabled = true),
            ),
            copied.scanners,
        )
        // The fork that existed beforehand is left out, so the remaining a2 rows must be exactly
        // what copyTo returned.
        assertEquals(copied.strategies.toSet(), db.scheduleDao().getAll().filter { it.accountId == "a2" && it.id != "s3:copy:a2" }.toSet())
        assertEquals(copied.scanners.toSet(), db.scannerScheduleDao().getAll().filter { it.accountId == "a2" }.toSet())

        // A second call finds every copy in place; an unknown account is refused before writing.
        assertEquals(AccountScheduleSeeder.CopiedSchedules(emptyList(), emptyList()), AccountScheduleSeeder(db).copyTo("a2"))
        // Schedule count: s1, s2, s3 and the s3 fork, plus two copies, make 6. Scanner count: c1,
        // its copy and the trend-stock scanner make 3. The refused call adds nothing.
        assertTrue(runCatching { AccountScheduleSeeder(db).copyTo("nobody") }.exceptionOrNull() is IllegalArgumentException)
        assertEquals(6, db.scheduleDao().getAll().size)
        assertEquals(3, db.scannerScheduleDao().getAll().size)
    }

    /**
     * Builds an account positionally, using createdAt for both timestamp fields.
     */
    private fun account(id: String, createdAt: String) =
        AccountEntity(id, "Account $id", "Alpaca", "alpaca-paper", "paper", "****0001", createdAt, createdAt, true, 1)

    /**
     * Builds an interval schedule that targets the symbol SPY; callers switch it to a list target
     * with copy.
     */
    private fun schedule(id: String, accountId: String) = ScheduleEntity(
        id = id, accountId = accountId, name = "Wheel SPY", strategyId = "wheel", symbol = "SPY",
        scheduleType = "interval", intervalMinutes = 30, startTime = "09:45", endTime = "15:30",
        days = listOf(1, 2, 3, 4, 5), enabled = true, parametersJson = """{"delta":0.3}""",
    )

    /**
     * A one-time most-active scanner, so once copied it covers the most-active scan type for the
     * target account.
     */
    private fun scanner(id: String, accountId: String) = ScannerScheduleEntity(
        id = id, accountId = accountId, name = "Most active", scanType = "most-active", scheduleType = "once",
        time = "09:35", days = listOf(1, 3, 5), enabled = true, parametersJson = """{"limit":20}""",
    )

    companion object {
        // Runs once before the tests here: StandIns.pointAppAt directs the app to a BrokerStandIn
        // over stubs/data and a ServiceStandIn over app-update.json.
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
