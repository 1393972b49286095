/*
 * Stores, changes, removes and reads ScheduleEntity rows in the SQLite table `schedules` through
 * Room, and implements ScheduleDao. Each of the three write methods hands its entity to a
 * prepared-statement adapter built once in init, which binds the entity's fields to numbered
 * placeholders. Reads go the other way: the rows of a SELECT become ScheduleEntity objects, with
 * the `days` list and the `enabled` flag converted through the shared Converters instance and 1/0
 * integers. getAllFlow re-runs its query whenever Room reports a change to `schedules`, so writes
 * made through insert, update or delete are pushed to its collectors.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * ScheduleDao_Impl is built from a RoomDatabase, and all SQL in the class runs on connections
 * obtained from that database. The constructor parameter has the same name as the private field,
 * so init has to copy it with an explicit this-qualified assignment.
 */
@Suppress("ktlint")
public class ScheduleDao_Impl(
  __db: RoomDatabase,
) : ScheduleDao {
  /**
   * Database that supplies connections to performSuspending and createFlow, and whose change
   * tracking drives getAllFlow.
   */
  private val __db: RoomDatabase
  /**
   * Reusable INSERT OR REPLACE statement definition for one entity, used only by insert.
   */
  private val __insertAdapterOfScheduleEntity: EntityInsertAdapter<ScheduleEntity>

  /**
   * Reusable DELETE-by-id statement definition, used only by delete.
   */
  private val __deleteAdapterOfScheduleEntity: EntityDeleteOrUpdateAdapter<ScheduleEntity>

  /**
   * Reusable UPDATE-by-id statement definition, used only by update.
   */
  private val __updateAdapterOfScheduleEntity: EntityDeleteOrUpdateAdapter<ScheduleEntity>

  /**
   * One converter instance shared by both write adapters and all three read methods, so `days` is
   * encoded and decoded by the same pair of functions.
   */
  private val __converters: Converters = Converters()

  /**
   * Builds the three adapters once per DAO, so each write only binds values and never assembles
   * SQL text.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfScheduleEntity = object : EntityInsertAdapter<ScheduleEntity>() {
      // The 20 columns listed here must stay in the same order as the placeholder indexes bound
      // below. Placeholder 1 is `id` and placeholder 20 is `scanType`; adding a column means
      // extending this list, the VALUES list and bind together. With OR REPLACE, a uniqueness
      // conflict makes SQLite delete the clashing row and insert this one instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `schedules` (`id`,`accountId`,`name`,`strategyId`,`targetType`,`symbol`,`listId`,`scheduleType`,`time`,`intervalMinutes`,`startTime`,`endTime`,`days`,`enabled`,`lastRunDate`,`lastRunSlot`,`lastRunKind`,`parametersJson`,`listPolicy`,`scanType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1, not 0. Non-null entity fields are bound directly, and
      // each nullable field is checked first so that SQL NULL is stored rather than a text value.
      protected override fun bind(statement: SQLiteStatement, entity: ScheduleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.strategyId)
        statement.bindText(5, entity.targetType)
        // Nullable fields are copied into a local val first, so the null check and the bind both
        // see the same value.
        val _tmpSymbol: String? = entity.symbol
        if (_tmpSymbol == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSymbol)
        }
        val _tmpListId: String? = entity.listId
        if (_tmpListId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpListId)
        }
        statement.bindText(8, entity.scheduleType)
        val _tmpTime: String? = entity.time
        if (_tmpTime == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTime)
        }
        // The Int is widened to Long because SQLiteStatement binds integers only as 64-bit values;
        // a null interval is stored as NULL, not 0.
        val _tmpIntervalMinutes: Int? = entity.intervalMinutes
        if (_tmpIntervalMinutes == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpIntervalMinutes.toLong())
        }
        val _tmpStartTime: String? = entity.startTime
        if (_tmpStartTime == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpStartTime)
        }
        val _tmpEndTime: String? = entity.endTime
        if (_tmpEndTime == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpEndTime)
        }
        // The list goes into a single text column through Converters.fromIntList, and the read
        // methods reverse this with toIntList.
        val _tmp: String = __converters.fromIntList(entity.days)
        statement.bindText(13, _tmp)
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false.
        val _tmp_1: Int = if (entity.enabled) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        val _tmpLastRunDate: String? = entity.lastRunDate
        if (_tmpLastRunDate == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLastRunDate)
        }
        val _tmpLastRunSlot: String? = entity.lastRunSlot
        if (_tmpLastRunSlot == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpLastRunSlot)
        }
        val _tmpLastRunKind: String? = entity.lastRunKind
        if (_tmpLastRunKind == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLastRunKind)
        }
        // parametersJson and listPolicy are non-null on the entity, so they are bound without a
        // null branch.
        statement.bindText(18, entity.parametersJson)
        statement.bindText(19, entity.listPolicy)
        val _tmpScanType: String? = entity.scanType
        if (_tmpScanType == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpScanType)
        }
      }
    }
    // The delete adapter binds only the id, so the other fields of the passed entity have no
    // effect on which row is removed.
    this.__deleteAdapterOfScheduleEntity = object : EntityDeleteOrUpdateAdapter<ScheduleEntity>() {
      // If no row has this id, the statement changes nothing and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `schedules` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ScheduleEntity) {
        statement.bindText(1, entity.id)
      }
    }
    // The update adapter rewrites every column of the row whose id matches the entity's id.
    this.__updateAdapterOfScheduleEntity = object : EntityDeleteOrUpdateAdapter<ScheduleEntity>() {
      // OR ABORT makes a constraint violation fail this statement and throw, instead of replacing
      // rows as insert does. If no row matches the id, nothing is updated and no error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `schedules` SET `id` = ?,`accountId` = ?,`name` = ?,`strategyId` = ?,`targetType` = ?,`symbol` = ?,`listId` = ?,`scheduleType` = ?,`time` = ?,`intervalMinutes` = ?,`startTime` = ?,`endTime` = ?,`days` = ?,`enabled` = ?,`lastRunDate` = ?,`lastRunSlot` = ?,`lastRunKind` = ?,`parametersJson` = ?,`listPolicy` = ?,`scanType` = ? WHERE `id` = ?"

      // Placeholders 1 to 20 follow the same order and null handling as the insert adapter.
      // Placeholder 21 feeds the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: ScheduleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.strategyId)
        statement.bindText(5, entity.targetType)
        val _tmpSymbol: String? = entity.symbol
        if (_tmpSymbol == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSymbol)
        }
        val _tmpListId: String? = entity.listId
        if (_tmpListId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpListId)
        }
        statement.bindText(8, entity.scheduleType)
        val _tmpTime: String? = entity.time
        if (_tmpTime == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTime)
        }
        val _tmpIntervalMinutes: Int? = entity.intervalMinutes
        if (_tmpIntervalMinutes == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpIntervalMinutes.toLong())
        }
        val _tmpStartTime: String? = entity.startTime
        if (_tmpStartTime == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpStartTime)
        }
        val _tmpEndTime: String? = entity.endTime
        if (_tmpEndTime == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpEndTime)
        }
        val _tmp: String = __converters.fromIntList(entity.days)
        statement.bindText(13, _tmp)
        val _tmp_1: Int = if (entity.enabled) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        val _tmpLastRunDate: String? = entity.lastRunDate
        if (_tmpLastRunDate == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLastRunDate)
        }
        val _tmpLastRunSlot: String? = entity.lastRunSlot
        if (_tmpLastRunSlot == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpLastRunSlot)
        }
        val _tmpLastRunKind: String? = entity.lastRunKind
        if (_tmpLastRunKind == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLastRunKind)
        }
        statement.bindText(18, entity.parametersJson)
        statement.bindText(19, entity.listPolicy)
        val _tmpScanType: String? = entity.scanType
        if (_tmpScanType == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpScanType)
        }
        // The same entity.id fills both the SET value for `id` and the WHERE match, so update can
        // never move a row to a new id. For example, an entity with id "a" rewrites only the row
        // "a".
        statement.bindText(21, entity.id)
      }
    }
  }

  /**
   * The arguments false, true mean a write connection inside a transaction, which also lets Room
   * tell getAllFlow collectors that `schedules` changed once the transaction commits.
   */
  public override suspend fun insert(schedule: ScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScheduleEntity.insert(_connection, schedule)
  }

  /**
   * Runs in a write transaction, like insert. The row count returned by handle is discarded, so
   * callers cannot tell whether a row was actually removed.
   */
  public override suspend fun delete(schedule: ScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfScheduleEntity.handle(_connection, schedule)
  }

  /**
   * Runs in a write transaction. The affected-row count is discarded, so updating an id that does
   * not exist returns normally with no effect.
   */
  public override suspend fun update(schedule: ScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfScheduleEntity.handle(_connection, schedule)
  }

  /**
   * Returns a cold Flow of every row in `schedules`. Each collection runs the query once and then
   * again after every committed change to that table, emitting a fresh full list each time.
   */
  public override fun getAllFlow(): Flow<List<ScheduleEntity>> {
    val _sql: String = "SELECT * FROM schedules"
    // The false argument means the query is not wrapped in a transaction, and arrayOf("schedules")
    // names the only table whose invalidation re-triggers the block.
    return createFlow(__db, false, arrayOf("schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement on both the normal path and the exception
      // path, so a failed column lookup or conversion does not leave it open.
      try {
        // Column positions are resolved by name once, before the row loop, and reused for every
        // row. getColumnIndexOrThrow throws if the SELECT * result lacks a column the entity
        // needs.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDays: Int = getColumnIndexOrThrow(_stmt, "days")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfLastRunDate: Int = getColumnIndexOrThrow(_stmt, "lastRunDate")
        val _columnIndexOfLastRunSlot: Int = getColumnIndexOrThrow(_stmt, "lastRunSlot")
        val _columnIndexOfLastRunKind: Int = getColumnIndexOrThrow(_stmt, "lastRunKind")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _columnIndexOfListPolicy: Int = getColumnIndexOrThrow(_stmt, "listPolicy")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        // An empty table leaves this list empty, so the flow emits an empty list, not null.
        val _result: MutableList<ScheduleEntity> = mutableListOf()
        // step() advances one row at a time and returns false once the result set is exhausted,
        // which ends the loop.
        while (_stmt.step()) {
          val _item: ScheduleEntity
          val _tmpId: String
          // Columns that back non-null entity fields are read with getText directly, without an
          // isNull check.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpSymbol: String?
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _tmpSymbol = null
          } else {
            _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          }
          val _tmpListId: String?
          if (_stmt.isNull(_columnIndexOfListId)) {
            _tmpListId = null
          } else {
            _tmpListId = _stmt.getText(_columnIndexOfListId)
          }
          val _tmpScheduleType: String
          _tmpScheduleType = _stmt.getText(_columnIndexOfScheduleType)
          val _tmpTime: String?
          if (_stmt.isNull(_columnIndexOfTime)) {
            _tmpTime = null
          } else {
            _tmpTime = _stmt.getText(_columnIndexOfTime)
          }
          // Stored as a 64-bit integer and narrowed with toInt, which mirrors the widening done by
          // the adapters on write.
          val _tmpIntervalMinutes: Int?
          if (_stmt.isNull(_columnIndexOfIntervalMinutes)) {
            _tmpIntervalMinutes = null
          } else {
            _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          }
          val _tmpStartTime: String?
          if (_stmt.isNull(_columnIndexOfStartTime)) {
            _tmpStartTime = null
          } else {
            _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          }
          val _tmpEndTime: String?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          }
          // `days` is read as text and decoded by Converters.toIntList back into the List<Int>
          // that fromIntList encoded.
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDays)
          val _tmpDays: List<Int> = __converters.toIntList(_tmp)
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          // Any non-zero stored value counts as true, so 1 and also a stray value such as 2 both
          // give enabled = true, and only 0 gives false.
          _tmpEnabled = _tmp_1 != 0
          val _tmpLastRunDate: String?
          if (_stmt.isNull(_columnIndexOfLastRunDate)) {
            _tmpLastRunDate = null
          } else {
            _tmpLastRunDate = _stmt.getText(_columnIndexOfLastRunDate)
          }
          val _tmpLastRunSlot: String?
          if (_stmt.isNull(_columnIndexOfLastRunSlot)) {
            _tmpLastRunSlot = null
          } else {
            _tmpLastRunSlot = _stmt.getText(_columnIndexOfLastRunSlot)
          }
          val _tmpLastRunKind: String?
          if (_stmt.isNull(_columnIndexOfLastRunKind)) {
            _tmpLastRunKind = null
          } else {
            _tmpLastRunKind = _stmt.getText(_columnIndexOfLastRunKind)
          }
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          val _tmpListPolicy: String
          _tmpListPolicy = _stmt.getText(_columnIndexOfListPolicy)
          val _tmpScanType: String?
          if (_stmt.isNull(_columnIndexOfScanType)) {
            _tmpScanType = null
          } else {
            _tmpScanType = _stmt.getText(_columnIndexOfScanType)
          }
          // Constructor arguments are passed by position, so this order must match
          // ScheduleEntity's parameter order, from id through scanType.
          _item =
              ScheduleEntity(_tmpId,_tmpAccountId,_tmpName,_tmpStrategyId,_tmpTargetType,_tmpSymbol,_tmpListId,_tmpScheduleType,_tmpTime,_tmpIntervalMinutes,_tmpStartTime,_tmpEndTime,_tmpDays,_tmpEnabled,_tmpLastRunDate,_tmpLastRunSlot,_tmpLastRunKind,_tmpParametersJson,_tmpListPolicy,_tmpScanType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as getAllFlow, but it returns a single snapshot of the table instead of an
   * observable stream.
   */
  public override suspend fun getAll(): List<ScheduleEntity> {
    val _sql: String = "SELECT * FROM schedules"
    // The arguments true, false request a read-only connection with no transaction, which is
    // enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDays: Int = getColumnIndexOrThrow(_stmt, "days")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfLastRunDate: Int = getColumnIndexOrThrow(_stmt, "lastRunDate")
        val _columnIndexOfLastRunSlot: Int = getColumnIndexOrThrow(_stmt, "lastRunSlot")
        val _columnIndexOfLastRunKind: Int = getColumnIndexOrThrow(_stmt, "lastRunKind")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _columnIndexOfListPolicy: Int = getColumnIndexOrThrow(_stmt, "listPolicy")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        val _result: MutableList<ScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScheduleEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpSymbol: String?
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _tmpSymbol = null
          } else {
            _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          }
          val _tmpListId: String?
          if (_stmt.isNull(_columnIndexOfListId)) {
            _tmpListId = null
          } else {
            _tmpListId = _stmt.getText(_columnIndexOfListId)
          }
          val _tmpScheduleType: String
          _tmpScheduleType = _stmt.getText(_columnIndexOfScheduleType)
          val _tmpTime: String?
          if (_stmt.isNull(_columnIndexOfTime)) {
            _tmpTime = null
          } else {
            _tmpTime = _stmt.getText(_columnIndexOfTime)
          }
          val _tmpIntervalMinutes: Int?
          if (_stmt.isNull(_columnIndexOfIntervalMinutes)) {
            _tmpIntervalMinutes = null
          } else {
            _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          }
          val _tmpStartTime: String?
          if (_stmt.isNull(_columnIndexOfStartTime)) {
            _tmpStartTime = null
          } else {
            _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          }
          val _tmpEndTime: String?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDays)
          val _tmpDays: List<Int> = __converters.toIntList(_tmp)
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_1 != 0
          val _tmpLastRunDate: String?
          if (_stmt.isNull(_columnIndexOfLastRunDate)) {
            _tmpLastRunDate = null
          } else {
            _tmpLastRunDate = _stmt.getText(_columnIndexOfLastRunDate)
          }
          val _tmpLastRunSlot: String?
          if (_stmt.isNull(_columnIndexOfLastRunSlot)) {
            _tmpLastRunSlot = null
          } else {
            _tmpLastRunSlot = _stmt.getText(_columnIndexOfLastRunSlot)
          }
          val _tmpLastRunKind: String?
          if (_stmt.isNull(_columnIndexOfLastRunKind)) {
            _tmpLastRunKind = null
          } else {
            _tmpLastRunKind = _stmt.getText(_columnIndexOfLastRunKind)
          }
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          val _tmpListPolicy: String
          _tmpListPolicy = _stmt.getText(_columnIndexOfListPolicy)
          val _tmpScanType: String?
          if (_stmt.isNull(_columnIndexOfScanType)) {
            _tmpScanType = null
          } else {
            _tmpScanType = _stmt.getText(_columnIndexOfScanType)
          }
          _item =
              ScheduleEntity(_tmpId,_tmpAccountId,_tmpName,_tmpStrategyId,_tmpTargetType,_tmpSymbol,_tmpListId,_tmpScheduleType,_tmpTime,_tmpIntervalMinutes,_tmpStartTime,_tmpEndTime,_tmpDays,_tmpEnabled,_tmpLastRunDate,_tmpLastRunSlot,_tmpLastRunKind,_tmpParametersJson,_tmpListPolicy,_tmpScanType)
          _result.add(_item)
        }
        // Returns the complete list; an empty table gives an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one schedule by id, returning null when no row matches.
   */
  public override suspend fun getById(id: String): ScheduleEntity? {
    val _sql: String = "SELECT * FROM schedules WHERE id = ?"
    // Read-only and outside a transaction, like getAll.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The id is bound to the single placeholder, at index 1, before column indexes are
        // resolved and before the statement is stepped.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDays: Int = getColumnIndexOrThrow(_stmt, "days")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfLastRunDate: Int = getColumnIndexOrThrow(_stmt, "lastRunDate")
        val _columnIndexOfLastRunSlot: Int = getColumnIndexOrThrow(_stmt, "lastRunSlot")
        val _columnIndexOfLastRunKind: Int = getColumnIndexOrThrow(_stmt, "lastRunKind")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _columnIndexOfListPolicy: Int = getColumnIndexOrThrow(_stmt, "listPolicy")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        val _result: ScheduleEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpSymbol: String?
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _tmpSymbol = null
          } else {
            _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          }
          val _tmpListId: String?
          if (_stmt.isNull(_columnIndexOfListId)) {
            _tmpListId = null
          } else {
            _tmpListId = _stmt.getText(_columnIndexOfListId)
          }
          val _tmpScheduleType: String
          _tmpScheduleType = _stmt.getText(_columnIndexOfScheduleType)
          val _tmpTime: String?
          if (_stmt.isNull(_columnIndexOfTime)) {
            _tmpTime = null
          } else {
            _tmpTime = _stmt.getText(_columnIndexOfTime)
          }
          val _tmpIntervalMinutes: Int?
          if (_stmt.isNull(_columnIndexOfIntervalMinutes)) {
            _tmpIntervalMinutes = null
          } else {
            _tmpIntervalMinutes = _stmt.getLong(_columnIndexOfIntervalMinutes).toInt()
          }
          val _tmpStartTime: String?
          if (_stmt.isNull(_columnIndexOfStartTime)) {
            _tmpStartTime = null
          } else {
            _tmpStartTime = _stmt.getText(_columnIndexOfStartTime)
          }
          val _tmpEndTime: String?
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmpEndTime = null
          } else {
            _tmpEndTime = _stmt.getText(_columnIndexOfEndTime)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDays)
          val _tmpDays: List<Int> = __converters.toIntList(_tmp)
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_1 != 0
          val _tmpLastRunDate: String?
          if (_stmt.isNull(_columnIndexOfLastRunDate)) {
            _tmpLastRunDate = null
          } else {
            _tmpLastRunDate = _stmt.getText(_columnIndexOfLastRunDate)
          }
          val _tmpLastRunSlot: String?
          if (_stmt.isNull(_columnIndexOfLastRunSlot)) {
            _tmpLastRunSlot = null
          } else {
            _tmpLastRunSlot = _stmt.getText(_columnIndexOfLastRunSlot)
          }
          val _tmpLastRunKind: String?
          if (_stmt.isNull(_columnIndexOfLastRunKind)) {
            _tmpLastRunKind = null
          } else {
            _tmpLastRunKind = _stmt.getText(_columnIndexOfLastRunKind)
          }
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          val _tmpListPolicy: String
          _tmpListPolicy = _stmt.getText(_columnIndexOfListPolicy)
          val _tmpScanType: String?
          if (_stmt.isNull(_columnIndexOfScanType)) {
            _tmpScanType = null
          } else {
            _tmpScanType = _stmt.getText(_columnIndexOfScanType)
          }
          _result =
              ScheduleEntity(_tmpId,_tmpAccountId,_tmpName,_tmpStrategyId,_tmpTargetType,_tmpSymbol,_tmpListId,_tmpScheduleType,_tmpTime,_tmpIntervalMinutes,_tmpStartTime,_tmpEndTime,_tmpDays,_tmpEnabled,_tmpLastRunDate,_tmpLastRunSlot,_tmpLastRunKind,_tmpParametersJson,_tmpListPolicy,_tmpScanType)
        } else {
          // No matching row leads here, so a missing id is reported as null, not as an exception.
          _result = null
        }
        _result
      } finally {
        // Released whether a row was found, none was found, or mapping threw.
        _stmt.close()
      }
    }
  }

  /**
   * Lets Room ask which type converters must be supplied to this DAO from outside.
   */
  public companion object {
    /**
     * Returns an empty list because this class creates its own Converters in __converters instead
     * of receiving one from the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
