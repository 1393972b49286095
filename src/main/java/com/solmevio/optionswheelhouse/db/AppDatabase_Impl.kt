/*
 * Defines the Room database for this package: it creates, checks and clears eleven tables, and it
 * hands out one data-access object per table group. When the database opens, the open delegate
 * built in createOpenDelegate runs first. On a new file it creates every table and stores the
 * schema identity hash. On an existing file it compares each table's live structure against the
 * expected column layout. The invalidation tracker and clearAllTables use the same list of eleven
 * table names. Every DAO accessor returns a lazily built instance bound to this database object.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Concrete database class that Room instantiates for AppDatabase. Every table name appears in four
 * places that must stay in step: the CREATE statements, the DROP statements, the validation blocks
 * and the table lists passed to the invalidation tracker and to performClear. Adding, renaming or
 * retyping a column means changing both its CREATE text and its validation Column entry. Otherwise
 * onValidateSchema reports a mismatch on open.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy uses synchronized initialization by default. So each DAO is constructed at most
   * once per database instance, on the first call to its accessor, even if several threads race.
   * Passing this ties the DAO to this database's connections and transactions.
   */
  private val _accountDao: Lazy<AccountDao> = lazy {
    AccountDao_Impl(this)
  }

  /**
   * Same lazy, once-per-instance pattern as the accounts DAO; the object is not built until
   * strategyRunDao is first called.
   */
  private val _strategyRunDao: Lazy<StrategyRunDao> = lazy {
    StrategyRunDao_Impl(this)
  }

  private val _monitorPassDao: Lazy<MonitorPassDao> = lazy {
    MonitorPassDao_Impl(this)
  }

  /**
   * Built on first use like the other DAOs; no DAO is created eagerly when the database object is
   * constructed.
   */
  private val _positionMonitorStateDao: Lazy<PositionMonitorStateDao> = lazy {
    PositionMonitorStateDao_Impl(this)
  }

  private val _tradeActivitySnapshotDao: Lazy<TradeActivitySnapshotDao> = lazy {
    TradeActivitySnapshotDao_Impl(this)
  }

  /**
   * The premium ledger DAO reads and writes the only table here whose key SQLite assigns itself
   * through AUTOINCREMENT.
   */
  private val _premiumLedgerDao: Lazy<PremiumLedgerDao> = lazy {
    PremiumLedgerDao_Impl(this)
  }

  /**
   * The vault DAO works on vault_entries, which allows at most one row per accountId because
   * accountId is that table's whole primary key.
   */
  private val _vaultDao: Lazy<VaultDao> = lazy {
    VaultDao_Impl(this)
  }

  private val _scheduleDao: Lazy<ScheduleDao> = lazy {
    ScheduleDao_Impl(this)
  }

  /**
   * The license DAO works on license_info, whose primary key is a plain INTEGER id with no
   * AUTOINCREMENT, so callers supply the id value.
   */
  private val _licenseDao: Lazy<LicenseDao> = lazy {
    LicenseDao_Impl(this)
  }

  private val _symbolListDao: Lazy<SymbolListDao> = lazy {
    SymbolListDao_Impl(this)
  }

  /**
   * This is the last of eleven lazy DAO fields. Each one pairs with a public accessor at the end
   * of the class and with an entry in getRequiredTypeConverterClasses.
   */
  private val _scannerScheduleDao: Lazy<ScannerScheduleDao> = lazy {
    ScannerScheduleDao_Impl(this)
  }

  /**
   * Builds the callbacks Room runs while opening the file: table creation, dropping, the open
   * hook, the migration hooks and schema validation. Room calls this once when the database is
   * first opened.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, 13. Room compares it with the file's stored user
    // version to decide whether migrations must run. The two strings are the identity hash and the
    // legacy identity hash. On open, Room checks the hash stored in room_master_table against them
    // and refuses to open the database if neither matches.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(13,
        "e3959e22b21355c668a3633e3045cbd9", "37d5556ee62b5ac4892e1458a97f1e10") {
      // Runs only when the file has no schema yet, or after a destructive reset. IF NOT EXISTS
      // makes a repeat call harmless. The column order, types and NOT NULL flags here must agree
      // exactly with the Column entries in onValidateSchema.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The accounts table is keyed by a TEXT id. Every column is NOT NULL, so a row cannot be
        // saved with any field missing. requireApproval and maxContracts are stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `accounts` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `broker` TEXT NOT NULL, `brokerId` TEXT NOT NULL, `environment` TEXT NOT NULL, `keyHint` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `verifiedAt` TEXT NOT NULL, `requireApproval` INTEGER NOT NULL, `maxContracts` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Only finishedAt, error, netPremium and exitCode may be null, so a run row can be written
        // before it ends and then updated. The four JSON columns are NOT NULL, so an empty payload
        // still has to be stored as some string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `strategy_runs` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `accountName` TEXT NOT NULL, `trigger` TEXT NOT NULL, `strategyId` TEXT NOT NULL, `strategyName` TEXT NOT NULL, `symbols` TEXT NOT NULL, `creditCost` INTEGER NOT NULL, `startedAt` TEXT NOT NULL, `finishedAt` TEXT, `status` TEXT NOT NULL, `error` TEXT, `netPremium` REAL, `exitCode` INTEGER, `eventsJson` TEXT NOT NULL, `parametersJson` TEXT NOT NULL, `summaryJson` TEXT NOT NULL, `apiTraceJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The symbol column is nullable, so a monitor pass can exist without a single symbol.
        // runId is stored as plain TEXT with no foreign key, so SQLite does not check that it
        // points to an existing strategy run.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `monitor_passes` (`id` TEXT NOT NULL, `runId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `accountName` TEXT NOT NULL, `strategyId` TEXT NOT NULL, `strategyName` TEXT NOT NULL, `symbol` TEXT, `startedAt` TEXT NOT NULL, `finishedAt` TEXT, `status` TEXT NOT NULL, `error` TEXT, `eventsJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Holds one REAL highProfitPercent value per TEXT id, with accountId and entryOrderId
        // stored alongside it. Every column is required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `position_monitor_state` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `entryOrderId` TEXT NOT NULL, `highProfitPercent` REAL NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // accountId is the sole primary key, so there is at most one snapshot row per account.
        // syncedAt, lastError and activityCursorAt may be null until a sync has recorded them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trade_activity_snapshots` (`accountId` TEXT NOT NULL, `syncedAt` TEXT, `lastError` TEXT, `fillsJson` TEXT NOT NULL, `feesJson` TEXT NOT NULL, `activityCursorAt` TEXT, PRIMARY KEY(`accountId`))")
        // isSystem is stored as an INTEGER. scanType, generatedAt and sourceAccountId are
        // nullable, while metadataJson must always hold a string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `symbol_lists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `symbols` TEXT NOT NULL, `isSystem` INTEGER NOT NULL, `scanType` TEXT, `generatedAt` TEXT, `metadataJson` TEXT NOT NULL, `sourceAccountId` TEXT, PRIMARY KEY(`id`))")
        // This is the widest table here, with twenty columns. Time fields such as time,
        // intervalMinutes, startTime and endTime are nullable, so one row shape can hold different
        // scheduleType variants. days, parametersJson and listPolicy are required strings.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedules` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `name` TEXT NOT NULL, `strategyId` TEXT NOT NULL, `targetType` TEXT NOT NULL, `symbol` TEXT, `listId` TEXT, `scheduleType` TEXT NOT NULL, `time` TEXT, `intervalMinutes` INTEGER, `startTime` TEXT, `endTime` TEXT, `days` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `lastRunDate` TEXT, `lastRunSlot` TEXT, `lastRunKind` TEXT, `parametersJson` TEXT NOT NULL, `listPolicy` TEXT NOT NULL, `scanType` TEXT, PRIMARY KEY(`id`))")
        // AUTOINCREMENT makes SQLite hand out ids that keep increasing and are not reused after
        // rows are deleted. For example, if ids 1 to 3 exist and row 3 is deleted, the next insert
        // still gets id 4.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `premium_ledger` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `accountId` TEXT NOT NULL, `orderId` TEXT NOT NULL, `proposalId` TEXT NOT NULL, `symbol` TEXT NOT NULL, `kind` TEXT NOT NULL, `amount` REAL NOT NULL, `at` TEXT NOT NULL)")
        // One row per accountId holding three TEXT columns named iv, tag and ciphertext. All of
        // them are NOT NULL, so a partial entry cannot be stored.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vault_entries` (`accountId` TEXT NOT NULL, `iv` TEXT NOT NULL, `tag` TEXT NOT NULL, `ciphertext` TEXT NOT NULL, PRIMARY KEY(`accountId`))")
        // Its INTEGER id has no AUTOINCREMENT, so inserts must supply the key. activationJson is
        // the only nullable column, and all device key fields are required TEXT.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `license_info` (`id` INTEGER NOT NULL, `licenseJson` TEXT NOT NULL, `activationJson` TEXT, `deviceId` TEXT NOT NULL, `devicePublicKey` TEXT NOT NULL, `devicePrivateKeyIv` TEXT NOT NULL, `devicePrivateKeyTag` TEXT NOT NULL, `devicePrivateKeyCiphertext` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Has the same scheduling columns as schedules but no strategyId, targetType, symbol,
        // listId, listPolicy, lastRunSlot or lastRunKind. Here scanType is NOT NULL, whereas it is
        // nullable in schedules.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scanner_schedules` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `name` TEXT NOT NULL, `scanType` TEXT NOT NULL, `scheduleType` TEXT NOT NULL, `time` TEXT, `intervalMinutes` INTEGER, `startTime` TEXT, `endTime` TEXT, `days` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `lastRunDate` TEXT, `parametersJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Room's bookkeeping table. It is created last, after all entity tables exist.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed row id of 42 together with INSERT OR REPLACE keeps exactly one identity row,
        // overwriting any earlier hash. The value written here must equal the first hash passed to
        // RoomOpenDelegate, or the next open fails the identity check.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e3959e22b21355c668a3633e3045cbd9')")
      }

      // Used when Room resets the schema destructively. It drops the eleven entity tables but not
      // room_master_table. No table declares foreign keys, so the drop order does not matter.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `accounts`")
        connection.execSQL("DROP TABLE IF EXISTS `strategy_runs`")
        connection.execSQL("DROP TABLE IF EXISTS `monitor_passes`")
        connection.execSQL("DROP TABLE IF EXISTS `position_monitor_state`")
        connection.execSQL("DROP TABLE IF EXISTS `trade_activity_snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `symbol_lists`")
        connection.execSQL("DROP TABLE IF EXISTS `schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `premium_ledger`")
        connection.execSQL("DROP TABLE IF EXISTS `vault_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `license_info`")
        connection.execSQL("DROP TABLE IF EXISTS `scanner_schedules`")
      }

      // No rows are seeded when the database is first created; every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, after creation or migration, so that the invalidation tracker can
      // watch these tables for changes on this connection. Observers of query results rely on it.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations. No FTS tables or shadow tables are declared in this class, so
      // there are no sync triggers here for it to remove.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work is done after migrations; the schema check in onValidateSchema runs separately.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the eleven tables one at a time, in the same order as createAllTables, and returns
      // at the first table that differs. Room treats a false result as a fatal schema error, so a
      // table later in the list is only checked once every earlier one has matched.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAccounts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are the name, the declared type, NOT NULL, the position in the
        // primary key (1 for the first key column, 0 for a column outside the key), the default
        // value (none here) and a marker saying the column came from an entity.
        _columnsAccounts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("broker", TableInfo.Column("broker", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("brokerId", TableInfo.Column("brokerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("environment", TableInfo.Column("environment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("keyHint", TableInfo.Column("keyHint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("verifiedAt", TableInfo.Column("verifiedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("requireApproval", TableInfo.Column("requireApproval", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccounts.put("maxContracts", TableInfo.Column("maxContracts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys or indices are expected. Adding an index to the live table without also
        // adding it to this set would make the comparison fail.
        val _foreignKeysAccounts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAccounts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAccounts: TableInfo = TableInfo("accounts", _columnsAccounts, _foreignKeysAccounts, _indicesAccounts)
        val _existingAccounts: TableInfo = read(connection, "accounts")
        // TableInfo equality compares the table name, the columns, the foreign keys and the
        // indices. One wrong type or nullability flag on any column therefore fails the whole
        // table.
        if (!_infoAccounts.equals(_existingAccounts)) {
          // The failure message names the table and its entity class, then prints the expected
          // structure followed by the found structure, so a mismatch can be found by comparing the
          // two dumps.
          return RoomOpenDelegate.ValidationResult(false, """
              |accounts(com.solmevio.optionswheelhouse.db.AccountEntity).
              | Expected:
              |""".trimMargin() + _infoAccounts + """
              |
              | Found:
              |""".trimMargin() + _existingAccounts)
        }
        // Expected layout for strategy_runs: eighteen columns with id as the only key column.
        val _columnsStrategyRuns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStrategyRuns.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("accountName", TableInfo.Column("accountName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("trigger", TableInfo.Column("trigger", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("strategyId", TableInfo.Column("strategyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("strategyName", TableInfo.Column("strategyName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("symbols", TableInfo.Column("symbols", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("creditCost", TableInfo.Column("creditCost", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("startedAt", TableInfo.Column("startedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here because finishedAt is declared without NOT NULL in
        // createAllTables. The same holds for error, netPremium and exitCode below.
        _columnsStrategyRuns.put("finishedAt", TableInfo.Column("finishedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("netPremium", TableInfo.Column("netPremium", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("exitCode", TableInfo.Column("exitCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("eventsJson", TableInfo.Column("eventsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("parametersJson", TableInfo.Column("parametersJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("summaryJson", TableInfo.Column("summaryJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrategyRuns.put("apiTraceJson", TableInfo.Column("apiTraceJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStrategyRuns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStrategyRuns: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStrategyRuns: TableInfo = TableInfo("strategy_runs", _columnsStrategyRuns, _foreignKeysStrategyRuns, _indicesStrategyRuns)
        val _existingStrategyRuns: TableInfo = read(connection, "strategy_runs")
        if (!_infoStrategyRuns.equals(_existingStrategyRuns)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |strategy_runs(com.solmevio.optionswheelhouse.db.StrategyRunEntity).
              | Expected:
              |""".trimMargin() + _infoStrategyRuns + """
              |
              | Found:
              |""".trimMargin() + _existingStrategyRuns)
        }
        // Expected layout for monitor_passes. symbol, finishedAt and error are the nullable
        // columns.
        val _columnsMonitorPasses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMonitorPasses.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("accountName", TableInfo.Column("accountName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("strategyId", TableInfo.Column("strategyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("strategyName", TableInfo.Column("strategyName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("symbol", TableInfo.Column("symbol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("startedAt", TableInfo.Column("startedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("finishedAt", TableInfo.Column("finishedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonitorPasses.put("eventsJson", TableInfo.Column("eventsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMonitorPasses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMonitorPasses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMonitorPasses: TableInfo = TableInfo("monitor_passes", _columnsMonitorPasses, _foreignKeysMonitorPasses, _indicesMonitorPasses)
        val _existingMonitorPasses: TableInfo = read(connection, "monitor_passes")
        if (!_infoMonitorPasses.equals(_existingMonitorPasses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |monitor_passes(com.solmevio.optionswheelhouse.db.MonitorPassEntity).
              | Expected:
              |""".trimMargin() + _infoMonitorPasses + """
              |
              | Found:
              |""".trimMargin() + _existingMonitorPasses)
        }
        // Expected layout for position_monitor_state: five required columns, with
        // highProfitPercent declared as REAL.
        val _columnsPositionMonitorState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPositionMonitorState.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionMonitorState.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionMonitorState.put("entryOrderId", TableInfo.Column("entryOrderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionMonitorState.put("highProfitPercent", TableInfo.Column("highProfitPercent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPositionMonitorState.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPositionMonitorState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPositionMonitorState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPositionMonitorState: TableInfo = TableInfo("position_monitor_state", _columnsPositionMonitorState, _foreignKeysPositionMonitorState, _indicesPositionMonitorState)
        val _existingPositionMonitorState: TableInfo = read(connection, "position_monitor_state")
        if (!_infoPositionMonitorState.equals(_existingPositionMonitorState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |position_monitor_state(com.solmevio.optionswheelhouse.db.PositionMonitorStateEntity).
              | Expected:
              |""".trimMargin() + _infoPositionMonitorState + """
              |
              | Found:
              |""".trimMargin() + _existingPositionMonitorState)
        }
        // Expected layout for trade_activity_snapshots, where accountId rather than id holds key
        // position 1.
        val _columnsTradeActivitySnapshots: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTradeActivitySnapshots.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeActivitySnapshots.put("syncedAt", TableInfo.Column("syncedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeActivitySnapshots.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeActivitySnapshots.put("fillsJson", TableInfo.Column("fillsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeActivitySnapshots.put("feesJson", TableInfo.Column("feesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeActivitySnapshots.put("activityCursorAt", TableInfo.Column("activityCursorAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTradeActivitySnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTradeActivitySnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTradeActivitySnapshots: TableInfo = TableInfo("trade_activity_snapshots", _columnsTradeActivitySnapshots, _foreignKeysTradeActivitySnapshots, _indicesTradeActivitySnapshots)
        val _existingTradeActivitySnapshots: TableInfo = read(connection, "trade_activity_snapshots")
        if (!_infoTradeActivitySnapshots.equals(_existingTradeActivitySnapshots)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trade_activity_snapshots(com.solmevio.optionswheelhouse.db.TradeActivitySnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoTradeActivitySnapshots + """
              |
              | Found:
              |""".trimMargin() + _existingTradeActivitySnapshots)
        }
        // Expected layout for symbol_lists. Four of its eight columns are nullable.
        val _columnsSymbolLists: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSymbolLists.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSymbolLists.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSymbolLists.put("symbols", TableInfo.Column("symbols", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSymbolLists.put("isSystem", TableInfo.Column("isSystem", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSymbolLists.put("scanType", TableInfo.Column("scanType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSymbolLists.put("generatedAt", TableInfo.Column("generatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSymbolLists.put("metadataJson", TableInfo.Column("metadataJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSymbolLists.put("sourceAccountId", TableInfo.Column("sourceAccountId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSymbolLists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSymbolLists: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSymbolLists: TableInfo = TableInfo("symbol_lists", _columnsSymbolLists, _foreignKeysSymbolLists, _indicesSymbolLists)
        val _existingSymbolLists: TableInfo = read(connection, "symbol_lists")
        if (!_infoSymbolLists.equals(_existingSymbolLists)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |symbol_lists(com.solmevio.optionswheelhouse.db.SymbolListEntity).
              | Expected:
              |""".trimMargin() + _infoSymbolLists + """
              |
              | Found:
              |""".trimMargin() + _existingSymbolLists)
        }
        // Expected layout for schedules. Each of the twenty columns in its CREATE statement needs
        // a matching entry here, in type and nullability.
        val _columnsSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSchedules.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("strategyId", TableInfo.Column("strategyId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("targetType", TableInfo.Column("targetType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("symbol", TableInfo.Column("symbol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("listId", TableInfo.Column("listId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("scheduleType", TableInfo.Column("scheduleType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("time", TableInfo.Column("time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("intervalMinutes", TableInfo.Column("intervalMinutes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("startTime", TableInfo.Column("startTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("endTime", TableInfo.Column("endTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("days", TableInfo.Column("days", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("lastRunDate", TableInfo.Column("lastRunDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("lastRunSlot", TableInfo.Column("lastRunSlot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("lastRunKind", TableInfo.Column("lastRunKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("parametersJson", TableInfo.Column("parametersJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("listPolicy", TableInfo.Column("listPolicy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSchedules.put("scanType", TableInfo.Column("scanType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSchedules: TableInfo = TableInfo("schedules", _columnsSchedules, _foreignKeysSchedules, _indicesSchedules)
        val _existingSchedules: TableInfo = read(connection, "schedules")
        if (!_infoSchedules.equals(_existingSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |schedules(com.solmevio.optionswheelhouse.db.ScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingSchedules)
        }
        // Expected layout for premium_ledger, with an INTEGER id as key position 1.
        val _columnsPremiumLedger: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // TableInfo.Column records no AUTOINCREMENT flag, so this check does not catch a live
        // table whose id lacks AUTOINCREMENT. It only checks the INTEGER type, NOT NULL and key
        // position.
        _columnsPremiumLedger.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPremiumLedger.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPremiumLedger.put("orderId", TableInfo.Column("orderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPremiumLedger.put("proposalId", TableInfo.Column("proposalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPremiumLedger.put("symbol", TableInfo.Column("symbol", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPremiumLedger.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPremiumLedger.put("amount", TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPremiumLedger.put("at", TableInfo.Column("at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPremiumLedger: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPremiumLedger: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPremiumLedger: TableInfo = TableInfo("premium_ledger", _columnsPremiumLedger, _foreignKeysPremiumLedger, _indicesPremiumLedger)
        val _existingPremiumLedger: TableInfo = read(connection, "premium_ledger")
        if (!_infoPremiumLedger.equals(_existingPremiumLedger)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |premium_ledger(com.solmevio.optionswheelhouse.db.PremiumLedgerEntity).
              | Expected:
              |""".trimMargin() + _infoPremiumLedger + """
              |
              | Found:
              |""".trimMargin() + _existingPremiumLedger)
        }
        // Expected layout for vault_entries: four required TEXT columns keyed by accountId.
        val _columnsVaultEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVaultEntries.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntries.put("iv", TableInfo.Column("iv", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntries.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultEntries.put("ciphertext", TableInfo.Column("ciphertext", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVaultEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVaultEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVaultEntries: TableInfo = TableInfo("vault_entries", _columnsVaultEntries, _foreignKeysVaultEntries, _indicesVaultEntries)
        val _existingVaultEntries: TableInfo = read(connection, "vault_entries")
        if (!_infoVaultEntries.equals(_existingVaultEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vault_entries(com.solmevio.optionswheelhouse.db.VaultEntity).
              | Expected:
              |""".trimMargin() + _infoVaultEntries + """
              |
              | Found:
              |""".trimMargin() + _existingVaultEntries)
        }
        // Expected layout for license_info, keyed by an INTEGER id, with activationJson as the
        // only nullable column.
        val _columnsLicenseInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLicenseInfo.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenseInfo.put("licenseJson", TableInfo.Column("licenseJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenseInfo.put("activationJson", TableInfo.Column("activationJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenseInfo.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenseInfo.put("devicePublicKey", TableInfo.Column("devicePublicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenseInfo.put("devicePrivateKeyIv", TableInfo.Column("devicePrivateKeyIv", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenseInfo.put("devicePrivateKeyTag", TableInfo.Column("devicePrivateKeyTag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLicenseInfo.put("devicePrivateKeyCiphertext", TableInfo.Column("devicePrivateKeyCiphertext", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLicenseInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLicenseInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLicenseInfo: TableInfo = TableInfo("license_info", _columnsLicenseInfo, _foreignKeysLicenseInfo, _indicesLicenseInfo)
        val _existingLicenseInfo: TableInfo = read(connection, "license_info")
        if (!_infoLicenseInfo.equals(_existingLicenseInfo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |license_info(com.solmevio.optionswheelhouse.db.LicenseEntity).
              | Expected:
              |""".trimMargin() + _infoLicenseInfo + """
              |
              | Found:
              |""".trimMargin() + _existingLicenseInfo)
        }
        // Expected layout for scanner_schedules. Its scanType entry is notNull true, which differs
        // from the nullable scanType in schedules.
        val _columnsScannerSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScannerSchedules.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("scanType", TableInfo.Column("scanType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("scheduleType", TableInfo.Column("scheduleType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("time", TableInfo.Column("time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("intervalMinutes", TableInfo.Column("intervalMinutes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("startTime", TableInfo.Column("startTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("endTime", TableInfo.Column("endTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("days", TableInfo.Column("days", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("lastRunDate", TableInfo.Column("lastRunDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannerSchedules.put("parametersJson", TableInfo.Column("parametersJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScannerSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScannerSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScannerSchedules: TableInfo = TableInfo("scanner_schedules", _columnsScannerSchedules, _foreignKeysScannerSchedules, _indicesScannerSchedules)
        val _existingScannerSchedules: TableInfo = read(connection, "scanner_schedules")
        if (!_infoScannerSchedules.equals(_existingScannerSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |scanner_schedules(com.solmevio.optionswheelhouse.db.ScannerScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoScannerSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingScannerSchedules)
        }
        // Reached only if all eleven tables matched their expected structure.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow-table map and the view map are empty because no FTS tables or views are declared.
   * The table names listed are the ones whose changes can notify observers, so a new table missing
   * from this list would never trigger refreshes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "accounts", "strategy_runs", "monitor_passes", "position_monitor_state", "trade_activity_snapshots", "symbol_lists", "schedules", "premium_ledger", "vault_entries", "license_info", "scanner_schedules")
  }

  /**
   * Deletes every row from the eleven tables but leaves their structure and room_master_table
   * alone. The false argument says no foreign keys are declared, so foreign key checks need no
   * special handling while clearing.
   */
  public override fun clearAllTables() {
    super.performClear(false, "accounts", "strategy_runs", "monitor_passes", "position_monitor_state", "trade_activity_snapshots", "symbol_lists", "schedules", "premium_ledger", "vault_entries", "license_info", "scanner_schedules")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs. Room uses this to
   * check that the required converters were supplied when the database was built. Every one of the
   * eleven DAOs has an entry.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AccountDao::class, AccountDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StrategyRunDao::class, StrategyRunDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MonitorPassDao::class, MonitorPassDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PositionMonitorStateDao::class, PositionMonitorStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TradeActivitySnapshotDao::class, TradeActivitySnapshotDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PremiumLedgerDao::class, PremiumLedgerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VaultDao::class, VaultDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ScheduleDao::class, ScheduleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LicenseDao::class, LicenseDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SymbolListDao::class, SymbolListDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ScannerScheduleDao::class, ScannerScheduleDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto migrations are declared. Moving from an older version to 13 therefore relies on
   * migrations supplied elsewhere, or on a destructive reset through dropAllTables and
   * createAllTables.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built instance, so repeated calls on the same database return the
   * same DAO object.
   */
  public override fun accountDao(): AccountDao = _accountDao.value

  public override fun strategyRunDao(): StrategyRunDao = _strategyRunDao.value

  public override fun monitorPassDao(): MonitorPassDao = _monitorPassDao.value

  public override fun positionMonitorStateDao(): PositionMonitorStateDao = _positionMonitorStateDao.value

  public override fun tradeActivitySnapshotDao(): TradeActivitySnapshotDao = _tradeActivitySnapshotDao.value

  public override fun premiumLedgerDao(): PremiumLedgerDao = _premiumLedgerDao.value

  public override fun vaultDao(): VaultDao = _vaultDao.value

  public override fun scheduleDao(): ScheduleDao = _scheduleDao.value

  public override fun licenseDao(): LicenseDao = _licenseDao.value

  public override fun symbolListDao(): SymbolListDao = _symbolListDao.value

  /**
   * Last of the eleven accessors. Like the others, it builds its DAO on the first call and returns
   * that cached object afterwards.
   */
  public override fun scannerScheduleDao(): ScannerScheduleDao = _scannerScheduleDao.value
}
