/*
 * Stores and reads one trade-activity snapshot per account in the trade_activity_snapshots table,
 * using a single insert adapter built at construction and reused for every insert. Inserts use
 * INSERT OR REPLACE keyed on accountId, so a later insert overwrites the earlier row in full.
 * There are two reads: a Flow that re-runs a full-table select whenever the table changes, and a
 * suspending lookup for a single accountId. Both map columns by name, and only syncedAt, lastError
 * and activityCursorAt can come back as null.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "LocalVariableName", "MayBeConstant",
    "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName",
    "UNUSED_ANONYMOUS_PARAMETER", "unused")
public class TradeActivitySnapshotDao_Impl(
  __db: RoomDatabase,
) : TradeActivitySnapshotDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTradeActivitySnapshotEntity: EntityInsertAdapter<TradeActivitySnapshotEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTradeActivitySnapshotEntity = object : EntityInsertAdapter<TradeActivitySnapshotEntity>() {
      // Because of OR REPLACE, a second insert for the same accountId replaces the whole row, so
      // passing syncedAt = null clears a previously stored value instead of keeping it.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trade_activity_snapshots` (`accountId`,`syncedAt`,`lastError`,`fillsJson`,`feesJson`,`activityCursorAt`) VALUES (?,?,?,?,?,?)"

      // Placeholder numbers follow the column list in createQuery: 1 accountId, 2 syncedAt, 3
      // lastError, 4 fillsJson, 5 feesJson, 6 activityCursorAt; reordering one side without the
      // other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TradeActivitySnapshotEntity) {
        statement.bindText(1, entity.accountId)
        val _tmpSyncedAt: String? = entity.syncedAt
        // The nullable fields need bindNull because bindText takes a non-null String; fillsJson
        // and feesJson are never null and are bound directly.
        if (_tmpSyncedAt == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpSyncedAt)
        }
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLastError)
        }
        statement.bindText(4, entity.fillsJson)
        statement.bindText(5, entity.feesJson)
        val _tmpActivityCursorAt: String? = entity.activityCursorAt
        if (_tmpActivityCursorAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpActivityCursorAt)
        }
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction and hands the one entity to the shared
   * adapter.
   */
  public override suspend fun insert(snapshot: TradeActivitySnapshotEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTradeActivitySnapshotEntity.insert(_connection, snapshot)
  }

  public override fun getAllFlow(): Flow<List<TradeActivitySnapshotEntity>> {
    val _sql: String = "SELECT * FROM trade_activity_snapshots"
    // The table-name array tells createFlow which table to watch, so the block runs again and
    // emits a fresh list after each committed change to that table.
    return createFlow(__db, false, arrayOf("trade_activity_snapshots")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * fixes no order; a missing column throws
        // instead of silently reading the wrong one.
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfFillsJson: Int = getColumnIndexOrThrow(_stmt, "fillsJson")
        val _columnIndexOfFeesJson: Int = getColumnIndexOrThrow(_stmt, "feesJson")
        val _columnIndexOfActivityCursorAt: Int = getColumnIndexOrThrow(_stmt, "activityCursorAt")
        val _result: MutableList<TradeActivitySnapshotEntity> = mutableListOf()
        // Each step reads one row, so an empty table produces an empty list, not null.
        while (_stmt.step()) {
          val _item: TradeActivitySnapshotEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpFillsJson: String
          _tmpFillsJson = _stmt.getText(_columnIndexOfFillsJson)
          val _tmpFeesJson: String
          _tmpFeesJson = _stmt.getText(_columnIndexOfFeesJson)
          val _tmpActivityCursorAt: String?
          if (_stmt.isNull(_columnIndexOfActivityCursorAt)) {
            _tmpActivityCursorAt = null
          } else {
            _tmpActivityCursorAt = _stmt.getText(_columnIndexOfActivityCursorAt)
          }
          _item = TradeActivitySnapshotEntity(_tmpAccountId,_tmpSyncedAt,_tmpLastError,_tmpFillsJson,_tmpFeesJson,_tmpActivityCursorAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or row read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getByAccount(accountId: String): TradeActivitySnapshotEntity? {
    val _sql: String = "SELECT * FROM trade_activity_snapshots WHERE accountId = ?"
    // Runs as a read-only call outside a transaction, because it runs a single select.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfFillsJson: Int = getColumnIndexOrThrow(_stmt, "fillsJson")
        val _columnIndexOfFeesJson: Int = getColumnIndexOrThrow(_stmt, "feesJson")
        val _columnIndexOfActivityCursorAt: Int = getColumnIndexOrThrow(_stmt, "activityCursorAt")
        val _result: TradeActivitySnapshotEntity?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpSyncedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getText(_columnIndexOfSyncedAt)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpFillsJson: String
          _tmpFillsJson = _stmt.getText(_columnIndexOfFillsJson)
          val _tmpFeesJson: String
          _tmpFeesJson = _stmt.getText(_columnIndexOfFeesJson)
          val _tmpActivityCursorAt: String?
          if (_stmt.isNull(_columnIndexOfActivityCursorAt)) {
            _tmpActivityCursorAt = null
          } else {
            _tmpActivityCursorAt = _stmt.getText(_columnIndexOfActivityCursorAt)
          }
          _result = TradeActivitySnapshotEntity(_tmpAccountId,_tmpSyncedAt,_tmpLastError,_tmpFillsJson,_tmpFeesJson,_tmpActivityCursorAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps straight to a String or nullable String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
