/*
 * Implements PositionMonitorStateDao with SQLite statements run through the given Room database.
 * The constructor builds one insert adapter whose INSERT OR REPLACE statement binds the entity's
 * five fields in column order, and insert runs that adapter in a write transaction. getById
 * prepares a SELECT, binds the id, finds column indexes by name and maps the first row into an
 * entity, or returns null when no row matches.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNUSED_EXPRESSION"])
public class PositionMonitorStateDao_Impl(
  __db: RoomDatabase,
) : PositionMonitorStateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPositionMonitorStateEntity: EntityInsertAdapter<PositionMonitorStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPositionMonitorStateEntity = object : EntityInsertAdapter<PositionMonitorStateEntity>() {
      // The column order here must match the bind indexes 1 to 5 below, or values land in the
      // wrong columns.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `position_monitor_state` (`id`,`accountId`,`entryOrderId`,`highProfitPercent`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PositionMonitorStateEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.entryOrderId)
        statement.bindDouble(4, entity.highProfitPercent)
        statement.bindText(5, entity.updatedAt)
      }
    }
  }

  /**
   * The flags mean not read-only and in a transaction, so the insert runs as a transactional
   * write.
   */
  public override suspend fun insert(state: PositionMonitorStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPositionMonitorStateEntity.insert(_connection, state)
  }

  public override suspend fun getById(id: String): PositionMonitorStateEntity? {
    val _sql: String = "SELECT * FROM position_monitor_state WHERE id = ?"
    // Read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Looking columns up by name means a missing column throws rather than reading the wrong
        // one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfEntryOrderId: Int = getColumnIndexOrThrow(_stmt, "entryOrderId")
        val _columnIndexOfHighProfitPercent: Int = getColumnIndexOrThrow(_stmt, "highProfitPercent")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: PositionMonitorStateEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpEntryOrderId: String
          _tmpEntryOrderId = _stmt.getText(_columnIndexOfEntryOrderId)
          val _tmpHighProfitPercent: Double
          _tmpHighProfitPercent = _stmt.getDouble(_columnIndexOfHighProfitPercent)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          _result = PositionMonitorStateEntity(
            id = _tmpId,
            accountId = _tmpAccountId,
            entryOrderId = _tmpEntryOrderId,
            highProfitPercent = _tmpHighProfitPercent,
            updatedAt = _tmpUpdatedAt,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
