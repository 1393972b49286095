/*
 * Implements StrategyRunDao by storing and reading strategy run records in the SQLite table
 * strategy_runs through Room's connection helpers. Two adapters built in init turn a
 * StrategyRunEntity into bound parameters for INSERT and UPDATE. Each read method prepares a
 * SELECT, looks up column indexes by name, steps through the rows and rebuilds entities field by
 * field. One Converters instance turns the symbols list into a single text column on write and
 * back into a list on read, so both directions depend on the same format. Writes run in a write
 * transaction; one-shot reads run read-only outside a transaction, and getAllFlow re-runs its
 * query whenever strategy_runs is invalidated, so inserts and updates made here reach its
 * collectors.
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
 * Only compiler warnings for casts and deprecated calls are silenced here; run-time behaviour is
 * unchanged.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class StrategyRunDao_Impl(
  __db: RoomDatabase,
) : StrategyRunDao {
  /**
   * Every method reaches SQLite through this database: performSuspending and createFlow get a
   * connection from it for the length of one block.
   */
  private val __db: RoomDatabase

  /**
   * This single converter instance is shared by both write adapters and by all four read paths. A
   * list written through fromStringList is therefore always read back through toStringList of the
   * same class.
   */
  private val __converters: Converters = Converters()

  /**
   * Built once in init and used only by insert; it owns the INSERT text and the mapping from
   * entity fields to parameter positions.
   */
  private val __insertAdapterOfStrategyRunEntity: EntityInsertAdapter<StrategyRunEntity>

  /**
   * Built once in init and used only by update; unlike the insert adapter, its statement also
   * needs the id a second time for the WHERE clause.
   */
  private val __updateAdapterOfStrategyRunEntity: EntityDeleteOrUpdateAdapter<StrategyRunEntity>
  /**
   * Each val adapter is assigned exactly once here. Neither adapter touches SQLite until insert or
   * update passes it a connection.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfStrategyRunEntity = object : EntityInsertAdapter<StrategyRunEntity>() {
      // The column list and the 18 placeholders must stay in the same order as the bind indexes
      // below; adding a column means changing the SQL, the binding and the readers together. With
      // OR ABORT, a constraint violation undoes only this statement and the call throws, so no
      // partial row is left behind.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `strategy_runs` (`id`,`accountId`,`accountName`,`trigger`,`strategyId`,`strategyName`,`symbols`,`creditCost`,`startedAt`,`finishedAt`,`status`,`error`,`netPremium`,`exitCode`,`eventsJson`,`parametersJson`,`summaryJson`,`apiTraceJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions start at 1. Each nullable property gets an explicit bindNull so the
      // column holds SQL NULL rather than a text value.
      protected override fun bind(statement: SQLiteStatement, entity: StrategyRunEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.accountName)
        statement.bindText(4, entity.trigger)
        statement.bindText(5, entity.strategyId)
        statement.bindText(6, entity.strategyName)
        // The whole symbols list goes into one text parameter. Readers rebuild it with
        // toStringList, so an empty or multi-item list survives only as far as that converter pair
        // round-trips it.
        val _tmp: String = __converters.fromStringList(entity.symbols)
        statement.bindText(7, _tmp)
        // SQLite binds integers as 64-bit values, so the Int is widened; a creditCost of 3 is
        // stored as the integer 3.
        statement.bindLong(8, entity.creditCost.toLong())
        statement.bindText(9, entity.startedAt)
        // The nullable value is copied to a local first so the null check and the bind see the
        // same value; a run without finishedAt stores NULL in column 10.
        val _tmpFinishedAt: String? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFinishedAt)
        }
        statement.bindText(11, entity.status)
        // A null error becomes NULL in column 12, and readers turn it back into null, so "no
        // error" stays distinct from any string value.
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpError)
        }
        // netPremium is stored as a floating-point value when present. A null stays NULL, which
        // keeps "no premium recorded" separate from 0.0.
        val _tmpNetPremium: Double? = entity.netPremium
        if (_tmpNetPremium == null) {
          statement.bindNull(13)
        } else {
          statement.bindDouble(13, _tmpNetPremium)
        }
        // exitCode is widened to Long just like creditCost; an exit code of 1 is stored as 1 and a
        // missing one as NULL.
        val _tmpExitCode: Int? = entity.exitCode
        if (_tmpExitCode == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpExitCode.toLong())
        }
        // The four JSON fields are non-null strings bound exactly as given. Nothing here parses or
        // checks that they are valid JSON.
        statement.bindText(15, entity.eventsJson)
        statement.bindText(16, entity.parametersJson)
        statement.bindText(17, entity.summaryJson)
        statement.bindText(18, entity.apiTraceJson)
      }
    }
    this.__updateAdapterOfStrategyRunEntity = object : EntityDeleteOrUpdateAdapter<StrategyRunEntity>() {
      // Parameters 1 to 18 set every column, and parameter 19 chooses the row. A value in place 19
      // that matches no row makes the statement change nothing rather than fail.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `strategy_runs` SET `id` = ?,`accountId` = ?,`accountName` = ?,`trigger` = ?,`strategyId` = ?,`strategyName` = ?,`symbols` = ?,`creditCost` = ?,`startedAt` = ?,`finishedAt` = ?,`status` = ?,`error` = ?,`netPremium` = ?,`exitCode` = ?,`eventsJson` = ?,`parametersJson` = ?,`summaryJson` = ?,`apiTraceJson` = ? WHERE `id` = ?"

      // Positions 1 to 18 follow the insert binding exactly, so the same entity writes the same
      // column values through either path.
      protected override fun bind(statement: SQLiteStatement, entity: StrategyRunEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.accountName)
        statement.bindText(4, entity.trigger)
        statement.bindText(5, entity.strategyId)
        statement.bindText(6, entity.strategyName)
        val _tmp: String = __converters.fromStringList(entity.symbols)
        statement.bindText(7, _tmp)
        statement.bindLong(8, entity.creditCost.toLong())
        statement.bindText(9, entity.startedAt)
        val _tmpFinishedAt: String? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFinishedAt)
        }
        statement.bindText(11, entity.status)
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpError)
        }
        val _tmpNetPremium: Double? = entity.netPremium
        if (_tmpNetPremium == null) {
          statement.bindNull(13)
        } else {
          statement.bindDouble(13, _tmpNetPremium)
        }
        val _tmpExitCode: Int? = entity.exitCode
        if (_tmpExitCode == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpExitCode.toLong())
        }
        statement.bindText(15, entity.eventsJson)
        statement.bindText(16, entity.parametersJson)
        statement.bindText(17, entity.summaryJson)
        statement.bindText(18, entity.apiTraceJson)
        // The WHERE parameter takes the same id that is written into position 1, so an update
        // rewrites a row in place and never changes which id it has.
        statement.bindText(19, entity.id)
      }
    }
  }

  /**
   * performSuspending is called as a write (not read-only) inside a transaction. The returned Long
   * is the row id that SQLite reports for the new row, not the entity's text id. A constraint
   * failure from OR ABORT comes out of this call as an exception.
   */
  public override suspend fun insert(run: StrategyRunEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfStrategyRunEntity.insertAndReturnId(_connection, run)
    _result
  }

  /**
   * The result starts at 0, and handle adds the number of rows the UPDATE changed. An entity whose
   * id is not in the table returns 0 and leaves the table as it was.
   */
  public override suspend fun update(run: StrategyRunEntity): Int = performSuspending(__db, false,
      true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfStrategyRunEntity.handle(_connection, run)
    _result
  }

  /**
   * Reads the whole table read-only and without a transaction, and returns every run as a new list
   * on each call.
   */
  public override suspend fun getAll(): List<StrategyRunEntity> {
    // startedAt is a text column, so DESC compares strings rather than times. For example, "9"
    // sorts before "10" here, so this order is only chronological when the stored format sorts the
    // same way as text.
    val _sql: String = "SELECT * FROM strategy_runs ORDER BY startedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by column name once, before the loop, so SELECT * does not depend
        // on the table's column order. A column missing from the result makes the lookup throw
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfTrigger: Int = getColumnIndexOrThrow(_stmt, "trigger")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfStrategyName: Int = getColumnIndexOrThrow(_stmt, "strategyName")
        val _columnIndexOfSymbols: Int = getColumnIndexOrThrow(_stmt, "symbols")
        val _columnIndexOfCreditCost: Int = getColumnIndexOrThrow(_stmt, "creditCost")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfNetPremium: Int = getColumnIndexOrThrow(_stmt, "netPremium")
        val _columnIndexOfExitCode: Int = getColumnIndexOrThrow(_stmt, "exitCode")
        val _columnIndexOfEventsJson: Int = getColumnIndexOrThrow(_stmt, "eventsJson")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
        val _columnIndexOfApiTraceJson: Int = getColumnIndexOrThrow(_stmt, "apiTraceJson")
        val _result: MutableList<StrategyRunEntity> = mutableListOf()
        // step returns false once there are no more rows, so an empty table gives an empty list
        // rather than null.
        while (_stmt.step()) {
          val _item: StrategyRunEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpTrigger: String
          _tmpTrigger = _stmt.getText(_columnIndexOfTrigger)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpStrategyName: String
          _tmpStrategyName = _stmt.getText(_columnIndexOfStrategyName)
          val _tmpSymbols: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSymbols)
          // The single text column is turned back into a list by the same Converters instance the
          // adapters use for writing.
          _tmpSymbols = __converters.toStringList(_tmp)
          val _tmpCreditCost: Int
          // The stored 64-bit integer is narrowed back to the entity's Int field.
          _tmpCreditCost = _stmt.getLong(_columnIndexOfCreditCost).toInt()
          val _tmpStartedAt: String
          _tmpStartedAt = _stmt.getText(_columnIndexOfStartedAt)
          // Each nullable column is checked with isNull before it is read, so a stored NULL
          // becomes Kotlin null instead of an empty or zero value.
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
          val _tmpNetPremium: Double?
          if (_stmt.isNull(_columnIndexOfNetPremium)) {
            _tmpNetPremium = null
          } else {
            // netPremium is read as a double only when the column is not NULL; a stored 0.0 comes
            // back as 0.0, not null.
            _tmpNetPremium = _stmt.getDouble(_columnIndexOfNetPremium)
          }
          val _tmpExitCode: Int?
          if (_stmt.isNull(_columnIndexOfExitCode)) {
            _tmpExitCode = null
          } else {
            // A non-NULL exitCode is read as Long and narrowed to Int, mirroring the widening done
            // by the adapters.
            _tmpExitCode = _stmt.getLong(_columnIndexOfExitCode).toInt()
          }
          val _tmpEventsJson: String
          _tmpEventsJson = _stmt.getText(_columnIndexOfEventsJson)
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          val _tmpSummaryJson: String
          _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
          val _tmpApiTraceJson: String
          _tmpApiTraceJson = _stmt.getText(_columnIndexOfApiTraceJson)
          // The constructor arguments are positional, so their order must match
          // StrategyRunEntity's parameter order; two swapped String arguments would still compile
          // but put values in the wrong fields.
          _item = StrategyRunEntity(_tmpId,_tmpAccountId,_tmpAccountName,_tmpTrigger,_tmpStrategyId,_tmpStrategyName,_tmpSymbols,_tmpCreditCost,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpError,_tmpNetPremium,_tmpExitCode,_tmpEventsJson,_tmpParametersJson,_tmpSummaryJson,_tmpApiTraceJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup, the converter or
        // the entity constructor throws.
        _stmt.close()
      }
    }
  }

  /**
   * Not a suspend function. createFlow runs the query when the flow is collected and runs it again
   * each time strategy_runs is invalidated, so each insert or update above produces a new full
   * list for collectors.
   */
  public override fun getAllFlow(): Flow<List<StrategyRunEntity>> {
    val _sql: String = "SELECT * FROM strategy_runs ORDER BY startedAt DESC"
    // The table list tells the invalidation tracker what to watch. A table this query reads but
    // that is not listed here would not trigger a re-run when it changes.
    return createFlow(__db, false, arrayOf("strategy_runs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfTrigger: Int = getColumnIndexOrThrow(_stmt, "trigger")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfStrategyName: Int = getColumnIndexOrThrow(_stmt, "strategyName")
        val _columnIndexOfSymbols: Int = getColumnIndexOrThrow(_stmt, "symbols")
        val _columnIndexOfCreditCost: Int = getColumnIndexOrThrow(_stmt, "creditCost")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfNetPremium: Int = getColumnIndexOrThrow(_stmt, "netPremium")
        val _columnIndexOfExitCode: Int = getColumnIndexOrThrow(_stmt, "exitCode")
        val _columnIndexOfEventsJson: Int = getColumnIndexOrThrow(_stmt, "eventsJson")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
        val _columnIndexOfApiTraceJson: Int = getColumnIndexOrThrow(_stmt, "apiTraceJson")
        val _result: MutableList<StrategyRunEntity> = mutableListOf()
        // Every emission rebuilds the whole list from a fresh query, so collectors get a new list
        // each time rather than changes to an earlier one.
        while (_stmt.step()) {
          val _item: StrategyRunEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpTrigger: String
          _tmpTrigger = _stmt.getText(_columnIndexOfTrigger)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpStrategyName: String
          _tmpStrategyName = _stmt.getText(_columnIndexOfStrategyName)
          val _tmpSymbols: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSymbols)
          // The same converter pair as in getAll applies here, so every emission decodes symbols
          // the same way.
          _tmpSymbols = __converters.toStringList(_tmp)
          val _tmpCreditCost: Int
          _tmpCreditCost = _stmt.getLong(_columnIndexOfCreditCost).toInt()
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
          val _tmpNetPremium: Double?
          if (_stmt.isNull(_columnIndexOfNetPremium)) {
            _tmpNetPremium = null
          } else {
            _tmpNetPremium = _stmt.getDouble(_columnIndexOfNetPremium)
          }
          val _tmpExitCode: Int?
          if (_stmt.isNull(_columnIndexOfExitCode)) {
            _tmpExitCode = null
          } else {
            // The NULL check comes first here too, so a run that has not finished yet emits a null
            // exitCode.
            _tmpExitCode = _stmt.getLong(_columnIndexOfExitCode).toInt()
          }
          val _tmpEventsJson: String
          _tmpEventsJson = _stmt.getText(_columnIndexOfEventsJson)
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          val _tmpSummaryJson: String
          _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
          val _tmpApiTraceJson: String
          _tmpApiTraceJson = _stmt.getText(_columnIndexOfApiTraceJson)
          // This is the same positional mapping as in getAll; any change to the entity's
          // constructor must be made in every read method of this class.
          _item = StrategyRunEntity(_tmpId,_tmpAccountId,_tmpAccountName,_tmpTrigger,_tmpStrategyId,_tmpStrategyName,_tmpSymbols,_tmpCreditCost,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpError,_tmpNetPremium,_tmpExitCode,_tmpEventsJson,_tmpParametersJson,_tmpSummaryJson,_tmpApiTraceJson)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed after each re-run, and the next invalidation prepares a new one.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one run by its text id, read-only and without a transaction, and returns null when no
   * row matches.
   */
  public override suspend fun getById(id: String): StrategyRunEntity? {
    val _sql: String = "SELECT * FROM strategy_runs WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound to the only placeholder before step runs the query.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfTrigger: Int = getColumnIndexOrThrow(_stmt, "trigger")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfStrategyName: Int = getColumnIndexOrThrow(_stmt, "strategyName")
        val _columnIndexOfSymbols: Int = getColumnIndexOrThrow(_stmt, "symbols")
        val _columnIndexOfCreditCost: Int = getColumnIndexOrThrow(_stmt, "creditCost")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfNetPremium: Int = getColumnIndexOrThrow(_stmt, "netPremium")
        val _columnIndexOfExitCode: Int = getColumnIndexOrThrow(_stmt, "exitCode")
        val _columnIndexOfEventsJson: Int = getColumnIndexOrThrow(_stmt, "eventsJson")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
        val _columnIndexOfApiTraceJson: Int = getColumnIndexOrThrow(_stmt, "apiTraceJson")
        // step is called at most once, so only the first matching row is read. With no matching
        // row, the result is null rather than an exception.
        val _result: StrategyRunEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpTrigger: String
          _tmpTrigger = _stmt.getText(_columnIndexOfTrigger)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpStrategyName: String
          _tmpStrategyName = _stmt.getText(_columnIndexOfStrategyName)
          val _tmpSymbols: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSymbols)
          _tmpSymbols = __converters.toStringList(_tmp)
          val _tmpCreditCost: Int
          _tmpCreditCost = _stmt.getLong(_columnIndexOfCreditCost).toInt()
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
          val _tmpNetPremium: Double?
          if (_stmt.isNull(_columnIndexOfNetPremium)) {
            _tmpNetPremium = null
          } else {
            _tmpNetPremium = _stmt.getDouble(_columnIndexOfNetPremium)
          }
          val _tmpExitCode: Int?
          if (_stmt.isNull(_columnIndexOfExitCode)) {
            _tmpExitCode = null
          } else {
            _tmpExitCode = _stmt.getLong(_columnIndexOfExitCode).toInt()
          }
          val _tmpEventsJson: String
          _tmpEventsJson = _stmt.getText(_columnIndexOfEventsJson)
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          val _tmpSummaryJson: String
          _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
          val _tmpApiTraceJson: String
          _tmpApiTraceJson = _stmt.getText(_columnIndexOfApiTraceJson)
          // The entity is built from the first row only; any further rows the query could return
          // are never stepped to.
          _result = StrategyRunEntity(_tmpId,_tmpAccountId,_tmpAccountName,_tmpTrigger,_tmpStrategyId,_tmpStrategyName,_tmpSymbols,_tmpCreditCost,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpError,_tmpNetPremium,_tmpExitCode,_tmpEventsJson,_tmpParametersJson,_tmpSummaryJson,_tmpApiTraceJson)
        } else {
          // An unknown id or an empty table ends here.
          _result = null
        }
        _result
      } finally {
        // The statement is closed whether a row was found or not.
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit runs for one account and strategy, with the latest first by the text order
   * of startedAt.
   */
  public override suspend fun getRecentForStrategy(
    accountId: String,
    strategyId: String,
    limit: Int,
  ): List<StrategyRunEntity> {
    // Both filters must match. LIMIT applies after the ORDER BY, so the rows kept are the first
    // limit rows in descending startedAt text order.
    val _sql: String = "SELECT * FROM strategy_runs WHERE accountId = ? AND strategyId = ? ORDER BY startedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, strategyId)
        _argIndex = 3
        // limit is bound as an integer. SQLite treats a negative LIMIT as no limit and LIMIT 0 as
        // no rows, so 0 gives an empty list and -1 gives every matching run.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfTrigger: Int = getColumnIndexOrThrow(_stmt, "trigger")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfStrategyName: Int = getColumnIndexOrThrow(_stmt, "strategyName")
        val _columnIndexOfSymbols: Int = getColumnIndexOrThrow(_stmt, "symbols")
        val _columnIndexOfCreditCost: Int = getColumnIndexOrThrow(_stmt, "creditCost")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfNetPremium: Int = getColumnIndexOrThrow(_stmt, "netPremium")
        val _columnIndexOfExitCode: Int = getColumnIndexOrThrow(_stmt, "exitCode")
        val _columnIndexOfEventsJson: Int = getColumnIndexOrThrow(_stmt, "eventsJson")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
        val _columnIndexOfApiTraceJson: Int = getColumnIndexOrThrow(_stmt, "apiTraceJson")
        val _result: MutableList<StrategyRunEntity> = mutableListOf()
        // The loop reads at most limit rows because the query itself stops there.
        while (_stmt.step()) {
          val _item: StrategyRunEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpTrigger: String
          _tmpTrigger = _stmt.getText(_columnIndexOfTrigger)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpStrategyName: String
          _tmpStrategyName = _stmt.getText(_columnIndexOfStrategyName)
          val _tmpSymbols: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSymbols)
          // symbols is decoded on every row, so a stored text the converter cannot read fails the
          // whole call, not only that row.
          _tmpSymbols = __converters.toStringList(_tmp)
          val _tmpCreditCost: Int
          _tmpCreditCost = _stmt.getLong(_columnIndexOfCreditCost).toInt()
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
          val _tmpNetPremium: Double?
          if (_stmt.isNull(_columnIndexOfNetPremium)) {
            _tmpNetPremium = null
          } else {
            _tmpNetPremium = _stmt.getDouble(_columnIndexOfNetPremium)
          }
          val _tmpExitCode: Int?
          if (_stmt.isNull(_columnIndexOfExitCode)) {
            _tmpExitCode = null
          } else {
            _tmpExitCode = _stmt.getLong(_columnIndexOfExitCode).toInt()
          }
          val _tmpEventsJson: String
          _tmpEventsJson = _stmt.getText(_columnIndexOfEventsJson)
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          val _tmpSummaryJson: String
          _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
          val _tmpApiTraceJson: String
          _tmpApiTraceJson = _stmt.getText(_columnIndexOfApiTraceJson)
          // Each row becomes a new entity in query order, which keeps the newest-first order in
          // the returned list.
          _item = StrategyRunEntity(_tmpId,_tmpAccountId,_tmpAccountName,_tmpTrigger,_tmpStrategyId,_tmpStrategyName,_tmpSymbols,_tmpCreditCost,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpError,_tmpNetPremium,_tmpExitCode,_tmpEventsJson,_tmpParametersJson,_tmpSummaryJson,_tmpApiTraceJson)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even if reading a row throws partway through the loop.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every run for one account and strategy whose eventsJson text contains the word
   * proposal, latest first, with no row limit.
   */
  public override suspend fun getProposalRunsForStrategy(accountId: String, strategyId: String):
      List<StrategyRunEntity> {
    // LIKE '%proposal%' is a plain substring test on the raw JSON text, and SQLite's LIKE ignores
    // ASCII case by default. "Proposal" or "PROPOSALS" anywhere in the text, in a key or a value,
    // counts as a match.
    val _sql: String =
        "SELECT * FROM strategy_runs WHERE accountId = ? AND strategyId = ? AND eventsJson LIKE '%proposal%' ORDER BY startedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Only the two ids are bound; the pattern is fixed in the SQL and takes no parameter.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, strategyId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfTrigger: Int = getColumnIndexOrThrow(_stmt, "trigger")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfStrategyName: Int = getColumnIndexOrThrow(_stmt, "strategyName")
        val _columnIndexOfSymbols: Int = getColumnIndexOrThrow(_stmt, "symbols")
        val _columnIndexOfCreditCost: Int = getColumnIndexOrThrow(_stmt, "creditCost")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfNetPremium: Int = getColumnIndexOrThrow(_stmt, "netPremium")
        val _columnIndexOfExitCode: Int = getColumnIndexOrThrow(_stmt, "exitCode")
        val _columnIndexOfEventsJson: Int = getColumnIndexOrThrow(_stmt, "eventsJson")
        val _columnIndexOfParametersJson: Int = getColumnIndexOrThrow(_stmt, "parametersJson")
        val _columnIndexOfSummaryJson: Int = getColumnIndexOrThrow(_stmt, "summaryJson")
        val _columnIndexOfApiTraceJson: Int = getColumnIndexOrThrow(_stmt, "apiTraceJson")
        val _result: MutableList<StrategyRunEntity> = mutableListOf()
        // Every matching row is read, since this query has no LIMIT.
        while (_stmt.step()) {
          val _item: StrategyRunEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpTrigger: String
          _tmpTrigger = _stmt.getText(_columnIndexOfTrigger)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpStrategyName: String
          _tmpStrategyName = _stmt.getText(_columnIndexOfStrategyName)
          val _tmpSymbols: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSymbols)
          _tmpSymbols = __converters.toStringList(_tmp)
          val _tmpCreditCost: Int
          _tmpCreditCost = _stmt.getLong(_columnIndexOfCreditCost).toInt()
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
          val _tmpNetPremium: Double?
          if (_stmt.isNull(_columnIndexOfNetPremium)) {
            _tmpNetPremium = null
          } else {
            _tmpNetPremium = _stmt.getDouble(_columnIndexOfNetPremium)
          }
          val _tmpExitCode: Int?
          if (_stmt.isNull(_columnIndexOfExitCode)) {
            _tmpExitCode = null
          } else {
            _tmpExitCode = _stmt.getLong(_columnIndexOfExitCode).toInt()
          }
          val _tmpEventsJson: String
          _tmpEventsJson = _stmt.getText(_columnIndexOfEventsJson)
          val _tmpParametersJson: String
          _tmpParametersJson = _stmt.getText(_columnIndexOfParametersJson)
          val _tmpSummaryJson: String
          _tmpSummaryJson = _stmt.getText(_columnIndexOfSummaryJson)
          val _tmpApiTraceJson: String
          _tmpApiTraceJson = _stmt.getText(_columnIndexOfApiTraceJson)
          // This uses the same mapping as the other readers, so eventsJson comes back whole and
          // callers can look through it for the actual proposal entries.
          _item = StrategyRunEntity(_tmpId,_tmpAccountId,_tmpAccountName,_tmpTrigger,_tmpStrategyId,_tmpStrategyName,_tmpSymbols,_tmpCreditCost,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpError,_tmpNetPremium,_tmpExitCode,_tmpEventsJson,_tmpParametersJson,_tmpSummaryJson,_tmpApiTraceJson)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is released whether the loop ends normally or with an exception.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list stays empty because Converters is created directly in this class, so the database
     * builder need not supply a converter instance.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
