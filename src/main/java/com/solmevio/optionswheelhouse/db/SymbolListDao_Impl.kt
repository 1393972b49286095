/*
 * Stores and reads SymbolListEntity rows in symbol_lists through a RoomDatabase. Writes use two
 * adapters built once in init: an insert-or-replace adapter that binds all eight columns, and a
 * delete adapter that binds only the id. Reads prepare a SELECT and look up each column index by
 * name. They then rebuild every entity, turning the symbols text back into a list through the
 * shared Converters instance and any nonzero isSystem into true. getAllFlow re-runs its query
 * whenever symbol_lists changes, while getAll, getById and deleteByIds each run once inside
 * performSuspending.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of SymbolListDao over the symbol_lists table. symbols goes through
 * Converters as JSON array text; isSystem is stored as 1 or 0.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SymbolListDao_Impl(
  __db: RoomDatabase,
) : SymbolListDao {
  /**
   * Database that every method hands to performSuspending or createFlow; it is assigned in init
   * together with the two adapters.
   */
  private val __db: RoomDatabase

  /**
   * Binds all eight columns in the order the INSERT lists them, so a new column must be added to
   * both createQuery and bind.
   */
  private val __insertAdapterOfSymbolListEntity: EntityInsertAdapter<SymbolListEntity>

  /**
   * One Converters instance shared by bind and every read, so symbols always round-trips through
   * the same fromStringList and toStringList pair.
   */
  private val __converters: Converters = Converters()

  /**
   * Matches rows by id alone, so the other fields of the entity passed to delete have no effect on
   * which row goes.
   */
  private val __deleteAdapterOfSymbolListEntity: EntityDeleteOrUpdateAdapter<SymbolListEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSymbolListEntity = object : EntityInsertAdapter<SymbolListEntity>() {
      // OR REPLACE overwrites the list with the same id, which is how a generated "Latest" list
      // is refreshed in place.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `symbol_lists` (`id`,`name`,`symbols`,`isSystem`,`scanType`,`generatedAt`,`metadataJson`,`sourceAccountId`) VALUES (?,?,?,?,?,?,?,?)"

      // Placeholder indexes 1 to 8 follow the column list in createQuery; reordering either side
      // would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: SymbolListEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: String = __converters.fromStringList(entity.symbols)
        statement.bindText(3, _tmp)
        // All three reads turn any nonzero stored value back into true, so 1 maps to true and 0 to
        // false.
        val _tmp_1: Int = if (entity.isSystem) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        val _tmpScanType: String? = entity.scanType
        // The nullable columns are bound with bindNull instead of text, so the reads' isNull
        // checks give back null for them.
        if (_tmpScanType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpScanType)
        }
        val _tmpGeneratedAt: String? = entity.generatedAt
        if (_tmpGeneratedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpGeneratedAt)
        }
        // id, name, symbols and metadataJson are non-null in the entity and are always bound as
        // text.
        statement.bindText(7, entity.metadataJson)
        val _tmpSourceAccountId: String? = entity.sourceAccountId
        if (_tmpSourceAccountId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSourceAccountId)
        }
      }
    }
    this.__deleteAdapterOfSymbolListEntity = object : EntityDeleteOrUpdateAdapter<SymbolListEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `symbol_lists` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SymbolListEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * Runs the insert adapter as a write inside performSuspending; an entity whose id already exists
   * replaces that row instead of adding a second one.
   */
  public override suspend fun insert(list: SymbolListEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSymbolListEntity.insert(_connection, list)
  }

  /**
   * Deletes by the entity's id; when no row has that id nothing changes, and the changed-row count
   * from handle is discarded.
   */
  public override suspend fun delete(list: SymbolListEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSymbolListEntity.handle(_connection, list)
  }

  /**
   * Emits the whole table sorted by name, and emits again after a write to symbol_lists, the only
   * table named in the array passed to createFlow.
   */
  public override fun getAllFlow(): Flow<List<SymbolListEntity>> {
    val _sql: String = "SELECT * FROM symbol_lists ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("symbol_lists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are found by name because SELECT * fixes no column order; a missing column
        // throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSymbols: Int = getColumnIndexOrThrow(_stmt, "symbols")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        val _columnIndexOfGeneratedAt: Int = getColumnIndexOrThrow(_stmt, "generatedAt")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadataJson")
        val _columnIndexOfSourceAccountId: Int = getColumnIndexOrThrow(_stmt, "sourceAccountId")
        val _result: MutableList<SymbolListEntity> = mutableListOf()
        // Each step reads one row, so an empty table gives an empty list rather than null.
        while (_stmt.step()) {
          val _item: SymbolListEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSymbols)
          // Decodes the stored text with the same Converters that bind used to encode it.
          val _tmpSymbols: List<String> = __converters.toStringList(_tmp)
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          // Each nullable column is checked with isNull before getText, so SQL NULL becomes Kotlin
          // null.
          val _tmpScanType: String?
          if (_stmt.isNull(_columnIndexOfScanType)) {
            _tmpScanType = null
          } else {
            _tmpScanType = _stmt.getText(_columnIndexOfScanType)
          }
          val _tmpGeneratedAt: String?
          if (_stmt.isNull(_columnIndexOfGeneratedAt)) {
            _tmpGeneratedAt = null
          } else {
            _tmpGeneratedAt = _stmt.getText(_columnIndexOfGeneratedAt)
          }
          val _tmpMetadataJson: String
          _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          val _tmpSourceAccountId: String?
          if (_stmt.isNull(_columnIndexOfSourceAccountId)) {
            _tmpSourceAccountId = null
          } else {
            _tmpSourceAccountId = _stmt.getText(_columnIndexOfSourceAccountId)
          }
          // Arguments follow SymbolListEntity's constructor order: id, name, symbols, isSystem,
          // scanType, generatedAt, metadataJson, sourceAccountId.
          _item = SymbolListEntity(_tmpId,_tmpName,_tmpSymbols,_tmpIsSystem,_tmpScanType,_tmpGeneratedAt,_tmpMetadataJson,_tmpSourceAccountId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query and row mapping as getAllFlow, but once and as a read, returning a
   * snapshot that does not update.
   */
  public override suspend fun getAll(): List<SymbolListEntity> {
    val _sql: String = "SELECT * FROM symbol_lists ORDER BY name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSymbols: Int = getColumnIndexOrThrow(_stmt, "symbols")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        val _columnIndexOfGeneratedAt: Int = getColumnIndexOrThrow(_stmt, "generatedAt")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadataJson")
        val _columnIndexOfSourceAccountId: Int = getColumnIndexOrThrow(_stmt, "sourceAccountId")
        val _result: MutableList<SymbolListEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SymbolListEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSymbols)
          val _tmpSymbols: List<String> = __converters.toStringList(_tmp)
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpScanType: String?
          if (_stmt.isNull(_columnIndexOfScanType)) {
            _tmpScanType = null
          } else {
            _tmpScanType = _stmt.getText(_columnIndexOfScanType)
          }
          val _tmpGeneratedAt: String?
          if (_stmt.isNull(_columnIndexOfGeneratedAt)) {
            _tmpGeneratedAt = null
          } else {
            _tmpGeneratedAt = _stmt.getText(_columnIndexOfGeneratedAt)
          }
          val _tmpMetadataJson: String
          _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          val _tmpSourceAccountId: String?
          if (_stmt.isNull(_columnIndexOfSourceAccountId)) {
            _tmpSourceAccountId = null
          } else {
            _tmpSourceAccountId = _stmt.getText(_columnIndexOfSourceAccountId)
          }
          _item = SymbolListEntity(_tmpId,_tmpName,_tmpSymbols,_tmpIsSystem,_tmpScanType,_tmpGeneratedAt,_tmpMetadataJson,_tmpSourceAccountId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row whose id matches, or null when none does; LIMIT 1 and a single step mean at
   * most one row is read.
   */
  public override suspend fun getById(id: String): SymbolListEntity? {
    val _sql: String = "SELECT * FROM symbol_lists WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound before stepping; _argIndex starts at 1 because SQLite placeholders are
        // numbered from 1.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSymbols: Int = getColumnIndexOrThrow(_stmt, "symbols")
        val _columnIndexOfIsSystem: Int = getColumnIndexOrThrow(_stmt, "isSystem")
        val _columnIndexOfScanType: Int = getColumnIndexOrThrow(_stmt, "scanType")
        val _columnIndexOfGeneratedAt: Int = getColumnIndexOrThrow(_stmt, "generatedAt")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadataJson")
        val _columnIndexOfSourceAccountId: Int = getColumnIndexOrThrow(_stmt, "sourceAccountId")
        val _result: SymbolListEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSymbols)
          val _tmpSymbols: List<String> = __converters.toStringList(_tmp)
          val _tmpIsSystem: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystem).toInt()
          _tmpIsSystem = _tmp_1 != 0
          val _tmpScanType: String?
          if (_stmt.isNull(_columnIndexOfScanType)) {
            _tmpScanType = null
          } else {
            _tmpScanType = _stmt.getText(_columnIndexOfScanType)
          }
          val _tmpGeneratedAt: String?
          if (_stmt.isNull(_columnIndexOfGeneratedAt)) {
            _tmpGeneratedAt = null
          } else {
            _tmpGeneratedAt = _stmt.getText(_columnIndexOfGeneratedAt)
          }
          val _tmpMetadataJson: String
          _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          val _tmpSourceAccountId: String?
          if (_stmt.isNull(_columnIndexOfSourceAccountId)) {
            _tmpSourceAccountId = null
          } else {
            _tmpSourceAccountId = _stmt.getText(_columnIndexOfSourceAccountId)
          }
          _result = SymbolListEntity(_tmpId,_tmpName,_tmpSymbols,_tmpIsSystem,_tmpScanType,_tmpGeneratedAt,_tmpMetadataJson,_tmpSourceAccountId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One placeholder is written per id, so the statement matches the list's size. The result is
   * the number of rows the DELETE removed.
   */
  public override suspend fun deleteByIds(ids: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM symbol_lists WHERE id IN (")
    val _inputSize: Int = ids.size
    // For three ids the finished SQL reads DELETE FROM symbol_lists WHERE id IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids bind in list order to placeholders 1 to n; a repeated id takes its own placeholder,
        // but its row is removed and counted only once.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A DELETE returns no rows, so one step runs the whole statement.
        _stmt.step()
        // Reads the connection's changed-row count after the step; for example, two of three ids
        // matching gives 2.
        getTotalChangedRows(_connection)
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
