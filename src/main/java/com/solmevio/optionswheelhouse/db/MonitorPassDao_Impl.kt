package com.solmevio.optionswheelhouse.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MonitorPassDao_Impl(
  __db: RoomDatabase,
) : MonitorPassDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMonitorPassEntity: EntityInsertAdapter<MonitorPassEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMonitorPassEntity = object : EntityInsertAdapter<MonitorPassEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `monitor_passes` (`id`,`runId`,`accountId`,`accountName`,`strategyId`,`strategyName`,`symbol`,`startedAt`,`finishedAt`,`status`,`error`,`eventsJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MonitorPassEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.runId)
        statement.bindText(3, entity.accountId)
        statement.bindText(4, entity.accountName)
        statement.bindText(5, entity.strategyId)
        statement.bindText(6, entity.strategyName)
        val _tmpSymbol: String? = entity.symbol
        if (_tmpSymbol == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSymbol)
        }
        statement.bindText(8, entity.startedAt)
        val _tmpFinishedAt: String? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFinishedAt)
        }
        statement.bindText(10, entity.status)
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpError)
        }
        statement.bindText(12, entity.eventsJson)
      }
    }
  }

  public override suspend fun insert(pass: MonitorPassEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMonitorPassEntity.insert(_connection, pass)
  }

  public override fun getAllFlow(): Flow<List<MonitorPassEntity>> {
    val _sql: String = "SELECT * FROM monitor_passes ORDER BY startedAt DESC"
    return createFlow(__db, false, arrayOf("monitor_passes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfStrategyName: Int = getColumnIndexOrThrow(_stmt, "strategyName")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfEventsJson: Int = getColumnIndexOrThrow(_stmt, "eventsJson")
        val _result: MutableList<MonitorPassEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonitorPassEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpStrategyName: String
          _tmpStrategyName = _stmt.getText(_columnIndexOfStrategyName)
          val _tmpSymbol: String?
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _tmpSymbol = null
          } else {
            _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          }
          val _tmpStartedAt: String
          _tmpStartedAt = _stmt.getText(_columnIndexOfStartedAt)
          val _tmpFinishedAt: String?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getText(_columnIndexOfFinishedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpEventsJson: String
          _tmpEventsJson = _stmt.getText(_columnIndexOfEventsJson)
          _item = MonitorPassEntity(_tmpId,_tmpRunId,_tmpAccountId,_tmpAccountName,_tmpStrategyId,_tmpStrategyName,_tmpSymbol,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpError,_tmpEventsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<MonitorPassEntity> {
    val _sql: String = "SELECT * FROM monitor_passes ORDER BY startedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfStrategyName: Int = getColumnIndexOrThrow(_stmt, "strategyName")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfEventsJson: Int = getColumnIndexOrThrow(_stmt, "eventsJson")
        val _result: MutableList<MonitorPassEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonitorPassEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpStrategyName: String
          _tmpStrategyName = _stmt.getText(_columnIndexOfStrategyName)
          val _tmpSymbol: String?
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _tmpSymbol = null
          } else {
            _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          }
          val _tmpStartedAt: String
          _tmpStartedAt = _stmt.getText(_columnIndexOfStartedAt)
          val _tmpFinishedAt: String?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getText(_columnIndexOfFinishedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpEventsJson: String
          _tmpEventsJson = _stmt.getText(_columnIndexOfEventsJson)
          _item = MonitorPassEntity(_tmpId,_tmpRunId,_tmpAccountId,_tmpAccountName,_tmpStrategyId,_tmpStrategyName,_tmpSymbol,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpError,_tmpEventsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecentForRun(runId: String, limit: Int): List<MonitorPassEntity> {
    val _sql: String = "SELECT * FROM monitor_passes WHERE runId = ? ORDER BY startedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, runId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfStrategyName: Int = getColumnIndexOrThrow(_stmt, "strategyName")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfEventsJson: Int = getColumnIndexOrThrow(_stmt, "eventsJson")
        val _result: MutableList<MonitorPassEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonitorPassEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpStrategyName: String
          _tmpStrategyName = _stmt.getText(_columnIndexOfStrategyName)
          val _tmpSymbol: String?
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _tmpSymbol = null
          } else {
            _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          }
          val _tmpStartedAt: String
          _tmpStartedAt = _stmt.getText(_columnIndexOfStartedAt)
          val _tmpFinishedAt: String?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getText(_columnIndexOfFinishedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpEventsJson: String
          _tmpEventsJson = _stmt.getText(_columnIndexOfEventsJson)
          _item = MonitorPassEntity(_tmpId,_tmpRunId,_tmpAccountId,_tmpAccountName,_tmpStrategyId,_tmpStrategyName,_tmpSymbol,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpError,_tmpEventsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun retainLatestFiveThousand(): Unit {
    val _sql: String = "DELETE FROM monitor_passes WHERE id NOT IN (SELECT id FROM monitor_passes ORDER BY startedAt DESC LIMIT 5000)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
