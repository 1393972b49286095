/*
 * Writes old database files with raw SQLite and stamps each with an older version, then opens it
 * through Room with the app's migration chain and checks the data at version 13. sql writes a file
 * and sets its version. opened builds Room with the same migrations, forces the file open so
 * migrations and the schema check run before its block, and closes it so sql can rewrite the file.
 * The first test walks one file, old.db, through states that each start from the previous one, so
 * the steps cannot be reordered. The second test carries version 6 rows up to 13.
 */
package com.solmevio.optionswheelhouse.db

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.MIGRATION_10_12
import com.solmevio.optionswheelhouse.MIGRATION_11_12
import com.solmevio.optionswheelhouse.MIGRATION_12_13
import com.solmevio.optionswheelhouse.MIGRATION_4_5
import com.solmevio.optionswheelhouse.MIGRATION_5_6
import com.solmevio.optionswheelhouse.MIGRATION_6_7
import com.solmevio.optionswheelhouse.MIGRATION_7_8
import com.solmevio.optionswheelhouse.MIGRATION_8_9
import com.solmevio.optionswheelhouse.MIGRATION_9_10
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Old databases are written with plain SQL, then opened by Room.databaseBuilder with the
 * migrations list OptionsWheelhouseApp.onCreate gives it; opening runs the migrations and the
 * version 13 schema check.
 */
@RunWith(DeviceRunner::class)
class MigrationTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()

    /**
     * The old.db steps are: a fresh create, the identity table removed, a downgrade to 12 without
     * the column, 12 with the column, then 11 with an extra table.
     */
    @Test
    fun freshAnd12And11DatabasesOpenAt13WithTheActivityCursor() = runBlocking<Unit> {
        // A file without Room's identity row gets the schema check on open: the tables a fresh
        // version 13 database is created with pass it.
        opened("old.db") { }
        // The previous open created the file fresh at 13; now only Room's identity table is
        // removed and the version stays 13.
        sql("old.db", 13) { execSQL("DROP TABLE room_master_table") }
        // A file at 13 needs no migration, so this open depends only on the tables passing the
        // schema check.
        opened("old.db") { db -> assertEquals(13, db.openHelper.readableDatabase.version) }
        // Version 12 is version 13 without trade_activity_snapshots.activityCursorAt.
        sql("old.db", 12) {
            // Dropping the column from the version 13 tables yields the version 12 layout, and the
            // inserted row has no cursor value.
            execSQL("ALTER TABLE trade_activity_snapshots DROP COLUMN activityCursorAt")
            execSQL("INSERT INTO trade_activity_snapshots (accountId, syncedAt, lastError, fillsJson, feesJson) VALUES ('a1', '2026-12-11T21:00:00Z', NULL, '[{\"id\":\"f1\"}]', '[]')")
        }
        // The last argument, activityCursorAt, is expected to be null, because the row was written
        // before the column existed.
        val synced = TradeActivitySnapshotEntity("a1", "2026-12-11T21:00:00Z", null, """[{"id":"f1"}]""", "[]", null)
        opened("old.db") { db ->
            assertEquals(13, db.openHelper.readableDatabase.version)
            assertEquals(synced, db.tradeActivitySnapshotDao().getByAccount("a1"))
            // The next open reads this row back with its cursor set, so insert replaces the
            // existing row for account a1.
            db.tradeActivitySnapshotDao().insert(synced.copy(activityCursorAt = "2026-12-11T20:59:00Z"))
        }
        // A version 12 file that already has the column keeps it and its values.
        sql("old.db", 12) { }
        // Stamping the file back to 12 without touching the tables makes the 12 to 13 step meet a
        // column that already exists; the value written above must survive.
        opened("old.db") { db ->
            assertEquals(synced.copy(activityCursorAt = "2026-12-11T20:59:00Z"), db.tradeActivitySnapshotDao().getByAccount("a1"))
        }
        // Version 11 still had the research tables, which 11 -> 12 drops.
        sql("old.db", 11) { execSQL("CREATE TABLE research_notices (id TEXT NOT NULL PRIMARY KEY)") }
        // moveToFirst returns false when sqlite_master has no row named research_notices, meaning
        // the table was dropped on the way to 13.
        opened("old.db") { db ->
            db.openHelper.readableDatabase.query("SELECT name FROM sqlite_master WHERE name = 'research_notices'").use { assertFalse(it.moveToFirst()) }
        }
    }

    /**
     * The version 6 file holds two accounts, three symbol lists, two schedules, one scanner and
     * three runs, each inserted positionally in VERSION_6_TABLES column order.
     */
    @Test
    fun version6RowsReach13CopiedAsMigration6To7Says() = runBlocking<Unit> {
        sql("v6.db", 6) {
            VERSION_6_TABLES.forEach(::execSQL)
            // a1 has the earlier createdAt, so it is the oldest account, the one the scanner-list
            // rule falls back to.
            execSQL("INSERT INTO accounts VALUES ('a1','First','Alpaca','alpaca-paper','paper','****0001','2026-01-01T00:00:00Z','2026-01-01T00:00:00Z',1,1)")
            execSQL("INSERT INTO accounts VALUES ('a2','Second','Alpaca','alpaca-live','live','****0002','2026-02-01T00:00:00Z','2026-02-01T00:00:00Z',1,1)")
            // All three lists start with a NULL sourceAccountId, and only scan is referenced by a
            // schedule (s1, on a2).
            execSQL("INSERT INTO symbol_lists VALUES ('scan','Most active','[\"SPY\"]',1,'most-active','2026-12-11T14:35:00Z','{}',NULL)")
            execSQL("INSERT INTO symbol_lists VALUES ('saved','Saved','[\"SPY\"]',0,NULL,NULL,'{}',NULL)")
            execSQL("INSERT INTO symbol_lists VALUES ('orphan','Rising','[\"RISE\"]',1,'trend-stock',NULL,'{}',NULL)")
            // s1 runs the scan list on a2 and has last-run values; s2 targets SPY on a1.
            execSQL("INSERT INTO schedules VALUES ('s1','a2','Wheel list','wheel','list',NULL,'scan','once','10:00',NULL,NULL,NULL,'[1,2,3,4,5]',1,'2026-12-11','10:00','schedule','{}')")
            execSQL("INSERT INTO schedules VALUES ('s2','a1','Wheel SPY','wheel','symbol','SPY',NULL,'interval',NULL,30,'09:45','15:30','[1,3]',1,'2026-12-11','15:30','schedule','{\"delta\":0.3}')")
            execSQL("INSERT INTO scanner_schedules VALUES ('c1','a1','Most active','most-active','once','09:35',NULL,NULL,NULL,'[1,2,3,4,5]',1,'2026-12-11','{}')")
            // Only r1 qualifies for monitor_passes: r2 is a scanner run and r3 has no monitor
            // event.
            for ((id, strategy, events) in listOf(
                Triple("r1", "wheel", "[{\"event\":\"monitor_pass\"}]"),
                Triple("r2", "scanner:most-active", "[{\"event\":\"monitor_pass\"}]"),
                Triple("r3", "wheel", "[{\"event\":\"order_submitted\"}]"),
            )) {
                execSQL("INSERT INTO strategy_runs VALUES ('$id','a1','First','schedule:s2','$strategy','Wheel','[\"SPY\"]',1,'2026-12-11T15:00:00Z','2026-12-11T15:01:00Z','success',NULL,12.5,0,'$events','{}','{}','[]')")
            }
        }

        opened("v6.db") { db ->
            assertEquals(13, db.openHelper.readableDatabase.version)
            // Scanner lists get the account of their first schedule, else the oldest account.
            assertEquals(
                mapOf("scan" to "a2", "saved" to null, "orphan" to "a1"),
                db.symbolListDao().getAll().associate { it.id to it.sourceAccountId },
            )
            // s1 points at a scan list, so it gains listPolicy refresh-before-run and the list's
            // scanType; s2 gets saved and null.
            val s1 = ScheduleEntity("s1", "a2", "Wheel list", "wheel", "list", null, "scan", "once", "10:00", null, null, null, listOf(1, 2, 3, 4, 5), true, "2026-12-11", "10:00", "schedule", "{}", "refresh-before-run", "most-active")
            val s2 = ScheduleEntity("s2", "a1", "Wheel SPY", "wheel", "symbol", "SPY", null, "interval", null, 30, "09:45", "15:30", listOf(1, 3), true, "2026-12-11", "15:30", "schedule", """{"delta":0.3}""", "saved", null)
            // Two accounts and two schedules give four rows: each schedule keeps its original and
            // gets one copy on the other account.
            assertEquals(
                setOf(
                    s1, s2,
                    // Copies of scanner-backed schedules lose their list; run history is not copied.
                    s1.copy(id = "s1:copy:a1", accountId = "a1", listId = null, lastRunDate = null, lastRunSlot = null, lastRunKind = null),
                    s2.copy(id = "s2:copy:a2", accountId = "a2", lastRunDate = null, lastRunSlot = null, lastRunKind = null),
                ),
                db.scheduleDao().getAll().toSet(),
            )
            // c1 gains a copy on a2 with lastRunDate cleared. The trend-stock list, which no
            // scanner covers, gets a one-time scanner on each account. The most-active list is
            // already covered by c1.
            val c1 = ScannerScheduleEntity("c1", "a1", "Most active", "most-active", "once", "09:35", null, null, null, listOf(1, 2, 3, 4, 5), true, "2026-12-11", "{}")
            val orphan = ScannerScheduleEntity("orphan-scan:trend-stock:a1", "a1", "Create trend-stock list", "trend-stock", "once", "09:35", days = listOf(1, 2, 3, 4, 5), enabled = true)
            assertEquals(
                setOf(c1, c1.copy(id = "c1:copy:a2", accountId = "a2", lastRunDate = null), orphan, orphan.copy(id = "orphan-scan:trend-stock:a2", accountId = "a2")),
                db.scannerScheduleDao().getAll().toSet(),
            )
            // 7 -> 8 copies only non-scanner runs with monitor events.
            assertEquals(
                listOf(MonitorPassEntity("r1", "r1", "a1", "First", "wheel", "Wheel", null, "2026-12-11T15:00:00Z", "2026-12-11T15:01:00Z", "success", null, "[{\"event\":\"monitor_pass\"}]")),
                db.monitorPassDao().getAll(),
            )
            // Every run row stays, though only one of them was copied to monitor_passes.
            assertEquals(3, db.strategyRunDao().getAll().size)
            // The migrations add no accounts and lose none.
            assertEquals(2, db.accountDao().getAll().size)
        }
    }

    /** Builds the database as OptionsWheelhouseApp.onCreate does, opens it, and closes it after [block]. */
    private suspend fun opened(name: String, block: suspend (AppDatabase) -> Unit) {
        // No destructive fallback is configured, so a file whose version has no migration path
        // makes Room throw on open instead of wiping the file.
        val db = Room.databaseBuilder(app, AppDatabase::class.java, name)
            .addMigrations(
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
                MIGRATION_7_8,
                MIGRATION_8_9,
                MIGRATION_9_10,
                MIGRATION_10_12,
                MIGRATION_11_12,
                MIGRATION_12_13,
            )
            .build()
        try {
            // Touching writableDatabase opens the file now, so migrations and the schema check
            // run, and fail, here rather than at the first DAO call.
            db.openHelper.writableDatabase
            block(db)
        } finally {
            // Closing releases the file so that sql can reopen and rewrite it for the next step.
            db.close()
        }
    }

    /** Runs plain SQL on the file and leaves it at [version]. */
    private fun sql(name: String, version: Int, block: SQLiteDatabase.() -> Unit) {
        // getDatabasePath gives the same file Room opens for this name, and mkdirs creates the
        // databases directory in case no database has been created yet.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name).apply { parentFile?.mkdirs() }, null).apply {
            try {
                block()
                // The version is stamped after the statements, so it describes the layout they
                // left; Room compares it with 13 to choose which migrations to run.
                this.version = version
            } finally {
                // Closing in finally keeps a failing statement from leaving the file open for the
                // following Room open.
                close()
            }
        }
    }

    companion object {
        /** Version 6: no monitor_passes, trade_activity_snapshots or position_monitor_state; schedules without listPolicy and scanType. */
        private val VERSION_6_TABLES = listOf(
            "CREATE TABLE `accounts` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `broker` TEXT NOT NULL, `brokerId` TEXT NOT NULL, `environment` TEXT NOT NULL, `keyHint` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `verifiedAt` TEXT NOT NULL, `requireApproval` INTEGER NOT NULL, `maxContracts` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `strategy_runs` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `accountName` TEXT NOT NULL, `trigger` TEXT NOT NULL, `strategyId` TEXT NOT NULL, `strategyName` TEXT NOT NULL, `symbols` TEXT NOT NULL, `creditCost` INTEGER NOT NULL, `startedAt` TEXT NOT NULL, `finishedAt` TEXT, `status` TEXT NOT NULL, `error` TEXT, `netPremium` REAL, `exitCode` INTEGER, `eventsJson` TEXT NOT NULL, `parametersJson` TEXT NOT NULL, `summaryJson` TEXT NOT NULL, `apiTraceJson` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `symbol_lists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `symbols` TEXT NOT NULL, `isSystem` INTEGER NOT NULL, `scanType` TEXT, `generatedAt` TEXT, `metadataJson` TEXT NOT NULL, `sourceAccountId` TEXT, PRIMARY KEY(`id`))",
            "CREATE TABLE `schedules` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `name` TEXT NOT NULL, `strategyId` TEXT NOT NULL, `targetType` TEXT NOT NULL, `symbol` TEXT, `listId` TEXT, `scheduleType` TEXT NOT NULL, `time` TEXT, `intervalMinutes` INTEGER, `startTime` TEXT, `endTime` TEXT, `days` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `lastRunDate` TEXT, `lastRunSlot` TEXT, `lastRunKind` TEXT, `parametersJson` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `premium_ledger` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `accountId` TEXT NOT NULL, `orderId` TEXT NOT NULL, `proposalId` TEXT NOT NULL, `symbol` TEXT NOT NULL, `kind` TEXT NOT NULL, `amount` REAL NOT NULL, `at` TEXT NOT NULL)",
            "CREATE TABLE `vault_entries` (`accountId` TEXT NOT NULL, `iv` TEXT NOT NULL, `tag` TEXT NOT NULL, `ciphertext` TEXT NOT NULL, PRIMARY KEY(`accountId`))",
            "CREATE TABLE `license_info` (`id` INTEGER NOT NULL, `licenseJson` TEXT NOT NULL, `activationJson` TEXT, `deviceId` TEXT NOT NULL, `devicePublicKey` TEXT NOT NULL, `devicePrivateKeyIv` TEXT NOT NULL, `devicePrivateKeyTag` TEXT NOT NULL, `devicePrivateKeyCiphertext` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `scanner_schedules` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `name` TEXT NOT NULL, `scanType` TEXT NOT NULL, `scheduleType` TEXT NOT NULL, `time` TEXT, `intervalMinutes` INTEGER, `startTime` TEXT, `endTime` TEXT, `days` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `lastRunDate` TEXT, `parametersJson` TEXT NOT NULL, PRIMARY KEY(`id`))",
        )

        /**
         * Runs once before the tests here: StandIns.pointAppAt directs the app to a BrokerStandIn
         * over stubs/data and a ServiceStandIn over app-update.json.
         */
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
