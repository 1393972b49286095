/*
 * Carries out the ScannerScheduleDao queries against the scanner_schedules table of a
 * RoomDatabase. init builds an insert adapter, a delete adapter and an update adapter once, and
 * the write methods hand each entity to one of them inside a transaction. Reads map columns by
 * name and turn NULL into null for time, intervalMinutes, startTime, endTime and lastRunDate. They
 * also decode days through the shared Converters instance and close the statement in finally.
 * getAllFlow reruns the list query whenever scanner_schedules changes, while getAll and getById
 * read once. A new column must be added to both binds, both SQL statements and all three reads.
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
 * Room implementation of ScannerScheduleDao over the scanner_schedules table. days goes through
 * Converters as JSON array text; enabled is stored as 1 or 0.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ScannerScheduleDao_Impl(
  __db: RoomDatabase,
) : ScannerScheduleDao {
  /**
   * The source of connections for every method, and the database whose change tracking the flow
   * observes.
   */
  private val __db: RoomDatabase

  /**
   * Reused for each insert; its thirteen placeholders are filled in the column order of its INSERT
   * list.
   */
  private val __insertAdapterOfScannerScheduleEntity: EntityInsertAdapter<ScannerScheduleEntity>

  /**
   * One instance serves every bind and every read, turning days into JSON array text and back.
   */
  private val __converters: Converters = Converters()

  /**
   * Matches on id only; no other field of the entity is compared.
   */
  private val __deleteAdapterOfScannerScheduleEntity: EntityDeleteOrUpdateAdapter<ScannerScheduleEntity>

  /**
   * Reused for each update; it binds fourteen values, the thirteen SET columns followed by the id
   * for the WHERE clause.
   */
  private val __updateAdapterOfScannerScheduleEntity: EntityDeleteOrUpdateAdapter<ScannerScheduleEntity>
  init {
    this.__db = __db
    // Because of OR REPLACE, an insert never fails on an id that already exists; the old row's
    // fields are dropped, not merged with the new ones.
    this.__insertAdapterOfScannerScheduleEntity = object : EntityInsertAdapter<ScannerScheduleEntity>() {
      // OR REPLACE deletes a row with the same id and writes this one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `scanner_schedules` (`id`,`accountId`,`name`,`scanType`,`scheduleType`,`time`,`intervalMinutes`,`startTime`,`endTime`,`days`,`enabled`,`lastRunDate`,`parametersJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Index n fills the nth column of the INSERT list. Positions 6 to 9 and 12 are the nullable
      // ones and receive bindNull when the field is null.
      protected override fun bind(statement: SQLiteStatement, entity: ScannerScheduleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.scanType)
        statement.bindText(5, entity.scheduleType)
        // bindText takes a non-null String, so a null time is written as SQL NULL instead; the
        // reads check isNull to turn it back into null.
        val _tmpTime: String? = entity.time
        if (_tmpTime == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTime)
        }
        // For example, a schedule with time null and intervalMinutes 15 stores NULL at position 6
        // and 15 at position 7.
        val _tmpIntervalMinutes: Int? = entity.intervalMinutes
        if (_tmpIntervalMinutes == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpIntervalMinutes.toLong())
        }
        val _tmpStartTime: String? = entity.startTime
        if (_tmpStartTime == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpStartTime)
        }
        val _tmpEndTime: String? = entity.endTime
        if (_tmpEndTime == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEndTime)
        }
        // days [1,3,5] is stored as the text [1,3,5], and an empty list is stored as [].
        val _tmp: String = __converters.fromIntList(entity.days)
        statement.bindText(10, _tmp)
        val _tmp_1: Int = if (entity.enabled) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        // A null lastRunDate stores NULL, which the reads turn back into null.
        val _tmpLastRunDate: String? = entity.lastRunDate
        if (_tmpLastRunDate == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLastRunDate)
        }
        // parametersJson is stored exactly as given; nothing in this class parses or checks it.
        statement.bindText(13, entity.parametersJson)
      }
    }
    this.__deleteAdapterOfScannerScheduleEntity = object : EntityDeleteOrUpdateAdapter<ScannerScheduleEntity>() {
      // Removes every row whose id equals the entity's id; the other fields play no part.
      protected override fun createQuery(): String = "DELETE FROM `scanner_schedules` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ScannerScheduleEntity) {
        statement.bindText(1, entity.id)
      }
    }
    // OR ABORT makes a constraint failure stop the statement and throw out of update, leaving the
    // row as it was.
    this.__updateAdapterOfScannerScheduleEntity = object : EntityDeleteOrUpdateAdapter<ScannerScheduleEntity>() {
      // The WHERE clause matches on id, so an entity with no stored row updates nothing.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `scanner_schedules` SET `id` = ?,`accountId` = ?,`name` = ?,`scanType` = ?,`scheduleType` = ?,`time` = ?,`intervalMinutes` = ?,`startTime` = ?,`endTime` = ?,`days` = ?,`enabled` = ?,`lastRunDate` = ?,`parametersJson` = ? WHERE `id` = ?"

      // Positions 1 to 13 mirror the insert bind exactly, and position 14 feeds the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: ScannerScheduleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.scanType)
        statement.bindText(5, entity.scheduleType)
        val _tmpTime: String? = entity.time
        if (_tmpTime == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTime)
        }
        val _tmpIntervalMinutes: Int? = entity.intervalMinutes
        if (_tmpIntervalMinutes == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpIntervalMinutes.toLong())
        }
        val _tmpStartTime: String? = entity.startTime
        if (_tmpStartTime == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpStartTime)
        }
        val _tmpEndTime: String? = entity.endTime
        if (_tmpEndTime == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEndTime)
        }
        val _tmp: String = __converters.fromIntList(entity.days)
        statement.bindText(10, _tmp)
        val _tmp_1: Int = if (entity.enabled) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        val _tmpLastRunDate: String? = entity.lastRunDate
        if (_tmpLastRunDate == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLastRunDate)
        }
        statement.bindText(13, entity.parametersJson)
        // Positions 1 and 14 both receive entity.id, so an update rewrites the id with the same
        // value. Moving a schedule to a new id therefore takes a delete followed by an insert.
        statement.bindText(14, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction; an entity whose id is already stored
   * replaces that row.
   */
  public override suspend fun insert(schedule: ScannerScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScannerScheduleEntity.insert(_connection, schedule)
  }

  /**
   * Deleting an id that is not stored changes nothing.
   */
  public override suspend fun delete(schedule: ScannerScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfScannerScheduleEntity.handle(_connection, schedule)
  }

  /**
   * Uses the same transaction settings as insert but, unlike insert, never adds a row.
   */
  public override suspend fun update(schedule: ScannerScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfScannerScheduleEntity.handle(_connection, schedule)
  }

  /**
   * Orders by accountId and then by name, both compared as text, e.g. account "a" with schedule
   * "Zeta" comes before account "b" with schedule "Alpha".
   */
  public override fun getAllFlow(): Flow<List<ScannerScheduleEntity>> {
    val _sql: String = "SELECT * FROM scanner_schedules ORDER BY accountId, name"
    // Watches only scanner_schedules. Every recorded change reruns the block and emits a newly
    // built list, and a decoding error in days ends the flow with that exception at the collector.
    return createFlow(__db, false, arrayOf("scanner_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are resolved by name once, so the column order of SELECT * does not matter; a
        // missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDays: Int = getColumnIndexOrThrow(_stmt, "days")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfLastRunDate: Int = getColumnIndexOrThrow(_stmt, "lastRunDate")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _result: MutableList<ScannerScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScannerScheduleEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpScanType: String
          _tmpScanType = _stmt.getText(_columnIndexOfScanType)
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
            // Stored values came from an Int in bind, so toInt() gives back the same number.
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
          // toIntList throws when the stored text is not a JSON array of integers, e.g. ["x"]. The
          // exception leaves this block after finally has closed the statement.
          val _tmpDays: List<Int> = __converters.toIntList(_tmp)
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          // Any nonzero value reads as true, e.g. 2; only 0 reads as false.
          _tmpEnabled = _tmp_1 != 0
          val _tmpLastRunDate: String?
          if (_stmt.isNull(_columnIndexOfLastRunDate)) {
            _tmpLastRunDate = null
          } else {
            _tmpLastRunDate = _stmt.getText(_columnIndexOfLastRunDate)
          }
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          // The arguments are positional in the ScannerScheduleEntity constructor order, and the
          // same list appears in getAll and getById.
          _item = ScannerScheduleEntity(_tmpId,_tmpAccountId,_tmpName,_tmpScanType,_tmpScheduleType,_tmpTime,_tmpIntervalMinutes,_tmpStartTime,_tmpEndTime,_tmpDays,_tmpEnabled,_tmpLastRunDate,_tmpParametersJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement whether the loop ended normally or a getter or the decoder threw.
        _stmt.close()
      }
    }
  }

  /**
   * Reads once, read-only and without a transaction, and returns a new list that is empty when the
   * table has no rows.
   */
  public override suspend fun getAll(): List<ScannerScheduleEntity> {
    // Uses the same SQL as getAllFlow, so both return rows in the same order.
    val _sql: String = "SELECT * FROM scanner_schedules ORDER BY accountId, name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDays: Int = getColumnIndexOrThrow(_stmt, "days")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfLastRunDate: Int = getColumnIndexOrThrow(_stmt, "lastRunDate")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _result: MutableList<ScannerScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScannerScheduleEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpScanType: String
          _tmpScanType = _stmt.getText(_columnIndexOfScanType)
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
          // One unreadable days value makes the whole call throw; that row is not skipped.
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
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          _item = ScannerScheduleEntity(_tmpId,_tmpAccountId,_tmpName,_tmpScanType,_tmpScheduleType,_tmpTime,_tmpIntervalMinutes,_tmpStartTime,_tmpEndTime,_tmpDays,_tmpEnabled,_tmpLastRunDate,_tmpParametersJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when decoding days fails partway through
        // the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Reads one schedule by id and returns null when none matches.
   */
  public override suspend fun getById(id: String): ScannerScheduleEntity? {
    val _sql: String = "SELECT * FROM scanner_schedules WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound to the single placeholder before stepping, so only rows with that id
        // come back.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        val _columnIndexOfScheduleType: Int = getColumnIndexOrThrow(_stmt, "scheduleType")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "intervalMinutes")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDays: Int = getColumnIndexOrThrow(_stmt, "days")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfLastRunDate: Int = getColumnIndexOrThrow(_stmt, "lastRunDate")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _result: ScannerScheduleEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpScanType: String
          _tmpScanType = _stmt.getText(_columnIndexOfScanType)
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
          // A bad days value throws here too, so getById fails instead of returning null.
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
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          _result = ScannerScheduleEntity(_tmpId,_tmpAccountId,_tmpName,_tmpScanType,_tmpScheduleType,_tmpTime,_tmpIntervalMinutes,_tmpStartTime,_tmpEndTime,_tmpDays,_tmpEnabled,_tmpLastRunDate,_tmpParametersJson)
        } else {
          // When no row matches, the method returns null rather than throwing.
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
     * Converters is constructed directly in this class, so no converter classes have to be
     * provided for it.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
