/*
 * Builds the app-wide singletons when the process starts and gives WorkManager a factory that
 * shares them. onCreate opens the Room database with a chain of migrations, then creates the
 * vault, a Retrofit client, and the license and analytics objects. After that it schedules the
 * background workers and fires one analytics report off the main thread. The
 * workManagerConfiguration getter reads the same lateinit fields, so workers receive the instances
 * created in onCreate. The top-level Migration objects each move the schema up one or more
 * versions in plain SQL.
 */
package com.solmevio.optionswheelhouse

import android.app.Application
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.Configuration
import androidx.work.WorkManager
import com.solmevio.optionswheelhouse.analytics.AnalyticsReporter
import com.solmevio.optionswheelhouse.api.ActivationApi
import com.solmevio.optionswheelhouse.api.AnalyticsApi
import com.solmevio.optionswheelhouse.api.UpdateApi
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.licensing.LicenseManager
import com.solmevio.optionswheelhouse.security.VaultManager
import com.solmevio.optionswheelhouse.workers.AccountMonitorWorker
import com.solmevio.optionswheelhouse.workers.ActivationRefreshWorker
import com.solmevio.optionswheelhouse.workers.ListMaintenanceWorker
import com.solmevio.optionswheelhouse.workers.StartupScheduler
import com.solmevio.optionswheelhouse.workers.TradeResultsSyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class OptionsWheelhouseApp : Application(), Configuration.Provider {
    /**
     * Each of these is assigned once in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: AppDatabase
    lateinit var vaultManager: VaultManager
    lateinit var licenseManager: LicenseManager
    lateinit var updateApi: UpdateApi
    lateinit var analyticsReporter: AnalyticsReporter

    override fun onCreate() {
        super.onCreate()
        // Room runs the registered migrations in order from the stored version up to the current
        // schema version; an upgrade with no registered path throws when the database is first
        // opened.
        database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "options_wheelhouse.db",
        )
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
        vaultManager = VaultManager()
        // The base URL comes from a system property and falls back to the built-in default when
        // the property is unset; ignoreUnknownKeys lets responses that carry extra fields still
        // decode.
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("optionswheelhouse.service.url", "https://service.example/"))
            .addConverterFactory(
                Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()),
            )
            .build()
        val activationApi = retrofit.create(ActivationApi::class.java)
        updateApi = retrofit.create(UpdateApi::class.java)
        // Built after the database, activation API and vault exist, and before the analytics
        // reporter, which takes it as a dependency.
        licenseManager = LicenseManager(database, activationApi, vaultManager)
        analyticsReporter = AnalyticsReporter(
            context = this,
            database = database,
            licenseManager = licenseManager,
            api = retrofit.create(AnalyticsApi::class.java),
        )
        // Scheduling comes only after every lateinit field is set, because getting a WorkManager
        // instance can read workManagerConfiguration, whose factory needs the database, vault and
        // license manager.
        StartupScheduler(this, database).checkAndSchedule()
        // Clear the old research notice poller.
        WorkManager.getInstance(this).cancelUniqueWork("research-notice-poll")
        ActivationRefreshWorker.schedule(this)
        ListMaintenanceWorker.schedule(this)
        TradeResultsSyncWorker.schedule(this)
        AccountMonitorWorker.schedule(this)
        // Runs the first analytics report on the IO dispatcher in a scope of its own, so onCreate
        // returns without waiting for the network call.
        CoroutineScope(Dispatchers.IO).launch {
            analyticsReporter.reportNow()
        }
    }

    /**
     * A new Configuration is built on each read, wrapping the current singletons in
     * AppWorkerFactory.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(AppWorkerFactory(database, vaultManager, licenseManager))
            .build()
}

/**
 * The new JSON columns get NOT NULL defaults (an empty object or an empty array), so existing run
 * rows satisfy the constraint.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE strategy_runs ADD COLUMN parametersJson TEXT NOT NULL DEFAULT '{}'")
        db.execSQL("ALTER TABLE strategy_runs ADD COLUMN summaryJson TEXT NOT NULL DEFAULT '{}'")
        db.execSQL("ALTER TABLE strategy_runs ADD COLUMN apiTraceJson TEXT NOT NULL DEFAULT '[]'")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE symbol_lists ADD COLUMN sourceAccountId TEXT DEFAULT NULL")
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Every existing schedule starts with listPolicy 'saved'; only list schedules built on
        // scanner lists are switched in the update below.
        db.execSQL("ALTER TABLE schedules ADD COLUMN listPolicy TEXT NOT NULL DEFAULT 'saved'")
        db.execSQL("ALTER TABLE schedules ADD COLUMN scanType TEXT DEFAULT NULL")
        // Scanner-generated lists get the account of their first schedule,
        // otherwise the oldest account.
        db.execSQL(
            """UPDATE symbol_lists SET sourceAccountId = COALESCE(
            (SELECT s.accountId FROM schedules s WHERE s.listId = symbol_lists.id ORDER BY s.id LIMIT 1),
            (SELECT a.id FROM accounts a ORDER BY a.createdAt, a.id LIMIT 1)
        ) WHERE scanType IS NOT NULL AND sourceAccountId IS NULL""",
        )
        // Runs before the copy step so copied schedules inherit the refreshed policy and scanType;
        // the source-account update above likewise sees only the original schedules.
        db.execSQL(
            """UPDATE schedules SET listPolicy = 'refresh-before-run',
            scanType = (SELECT l.scanType FROM symbol_lists l WHERE l.id = schedules.listId)
            WHERE targetType = 'list' AND EXISTS
            (SELECT 1 FROM symbol_lists l WHERE l.id = schedules.listId AND l.scanType IS NOT NULL)""",
        )
        // Duplicates each original schedule into every other account, with the id built as source
        // id + ':copy:' + account id. For example, 's1' owned by A, with accounts A and B, yields
        // 's1:copy:B'. Copies drop the listId of scanner schedules, clear run history and skip
        // rows already marked as copies, and OR IGNORE skips ids that already exist.
        db.execSQL(
            """INSERT OR IGNORE INTO schedules
            (id, accountId, name, strategyId, targetType, symbol, listId, scheduleType, time,
             intervalMinutes, startTime, endTime, days, enabled, lastRunDate, lastRunSlot,
             lastRunKind, parametersJson, listPolicy, scanType)
            SELECT s.id || ':copy:' || a.id, a.id, s.name, s.strategyId, s.targetType, s.symbol,
                   CASE WHEN s.scanType IS NOT NULL THEN NULL ELSE s.listId END,
                   s.scheduleType, s.time, s.intervalMinutes, s.startTime, s.endTime, s.days,
                   s.enabled, NULL, NULL, NULL, s.parametersJson, s.listPolicy, s.scanType
            FROM schedules s CROSS JOIN accounts a
            WHERE s.accountId <> a.id AND s.id NOT LIKE '%:copy:%'""",
        )
        // Same per-account copy for scanner schedules, with lastRunDate cleared and the same
        // ':copy:' id pattern.
        db.execSQL(
            """INSERT OR IGNORE INTO scanner_schedules
            (id, accountId, name, scanType, scheduleType, time, intervalMinutes, startTime,
             endTime, days, enabled, lastRunDate, parametersJson)
            SELECT s.id || ':copy:' || a.id, a.id, s.name, s.scanType, s.scheduleType, s.time,
                   s.intervalMinutes, s.startTime, s.endTime, s.days, s.enabled, NULL, s.parametersJson
            FROM scanner_schedules s CROSS JOIN accounts a
            WHERE s.accountId <> a.id AND s.id NOT LIKE '%:copy:%'""",
        )
        // For scanner lists that no schedule uses, this adds a one-off scanner schedule per
        // account with a fixed time and days. It is skipped when that account already has a
        // scanner schedule for the scanType. For scan type T and account A, the row id is
        // 'orphan-scan:T:A'. DISTINCT folds lists that share a scanType, and because this runs
        // after the copy step, copied scanner schedules count as existing.
        db.execSQL(
            """INSERT OR IGNORE INTO scanner_schedules
            (id, accountId, name, scanType, scheduleType, time, intervalMinutes, startTime,
             endTime, days, enabled, lastRunDate, parametersJson)
            SELECT DISTINCT 'orphan-scan:' || l.scanType || ':' || a.id, a.id,
                   'Create ' || l.scanType || ' list', l.scanType, 'once', '09:35',
                   NULL, NULL, NULL, '[1,2,3,4,5]', 1, NULL, '{}'
            FROM symbol_lists l CROSS JOIN accounts a
            WHERE l.scanType IS NOT NULL
              AND NOT EXISTS (SELECT 1 FROM schedules s WHERE s.listId = l.id)
              AND NOT EXISTS (SELECT 1 FROM scanner_schedules ss
                              WHERE ss.accountId = a.id AND ss.scanType = l.scanType)""",
        )
    }
}

val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS keeps the create from failing if the table is already present.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `monitor_passes` (
            `id` TEXT NOT NULL, `runId` TEXT NOT NULL, `accountId` TEXT NOT NULL,
            `accountName` TEXT NOT NULL, `strategyId` TEXT NOT NULL,
            `strategyName` TEXT NOT NULL, `symbol` TEXT, `startedAt` TEXT NOT NULL,
            `finishedAt` TEXT, `status` TEXT NOT NULL, `error` TEXT,
            `eventsJson` TEXT NOT NULL, PRIMARY KEY(`id`))""",
        )
        // Copy non-scanner runs that contain monitor events into monitor_passes.
        db.execSQL(
            """INSERT INTO monitor_passes
            (id, runId, accountId, accountName, strategyId, strategyName, symbol,
             startedAt, finishedAt, status, error, eventsJson)
            SELECT id, id, accountId, accountName, strategyId, strategyName, NULL,
                   startedAt, finishedAt, status, error, eventsJson
            FROM strategy_runs WHERE strategyId NOT LIKE 'scanner:%'
              AND (eventsJson LIKE '%monitor_pass%' OR eventsJson LIKE '%position_monitored%'
                   OR eventsJson LIKE '%monitor_waiting%' OR eventsJson LIKE '%exit_order_submitted%'
                   OR eventsJson LIKE '%exit_proposal_created%')""",
        )
    }
}

val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // One snapshot row per account, keyed by accountId; syncedAt and lastError may be NULL.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `trade_activity_snapshots` (
            `accountId` TEXT NOT NULL, `syncedAt` TEXT, `lastError` TEXT,
            `fillsJson` TEXT NOT NULL, `feesJson` TEXT NOT NULL,
            PRIMARY KEY(`accountId`))""",
        )
    }
}

val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Holds one highProfitPercent per id, together with its accountId and entryOrderId, all
        // required.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `position_monitor_state` (
            `id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `entryOrderId` TEXT NOT NULL,
            `highProfitPercent` REAL NOT NULL, `updatedAt` TEXT NOT NULL,
            PRIMARY KEY(`id`))""",
        )
    }
}

/**
 * On an upgrade, Room takes the migration that jumps furthest toward the target, so a version-10
 * database goes straight to 12 through this empty step and does not run MIGRATION_11_12.
 */
val MIGRATION_10_12 = object : Migration(10, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // No schema changes.
    }
}

val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF EXISTS keeps the drops from failing when a table was never created.
        db.execSQL("DROP TABLE IF EXISTS research_notices")
        db.execSQL("DROP TABLE IF EXISTS research_settings")
    }
}

val MIGRATION_12_13 = object : Migration(12, 13) {
    override fun migrate(db: SupportSQLiteDatabase) {
        val hasColumn = db.query("PRAGMA table_info(trade_activity_snapshots)").use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            var found = false
            while (cursor.moveToNext()) {
                if (cursor.getString(nameIndex) == "activityCursorAt") {
                    found = true
                    break
                }
            }
            found
        }
        if (!hasColumn) {
            db.execSQL("ALTER TABLE trade_activity_snapshots ADD COLUMN activityCursorAt TEXT")
        }
    }
}
