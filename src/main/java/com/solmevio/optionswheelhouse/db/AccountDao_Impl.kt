/*
 * Carries out the AccountDao queries against the accounts table of a RoomDatabase. The init block
 * builds one insert adapter and one delete adapter, and every write reuses them through
 * performSuspending inside a transaction. Each read prepares a SELECT, finds each column's
 * position by name, steps the rows into AccountEntity values and closes the statement in a finally
 * block. getAllFlow wraps the same read in createFlow so that it runs again whenever accounts
 * changes. getAll, getAllFlow and getById repeat the same column-to-field mapping, so a new column
 * must be added to all three reads as well as to the INSERT list and its bind.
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
 * Room implementation of AccountDao over the accounts table. Reads map columns by name; writes
 * bind by position, so the column lists and bind indexes must be kept in step.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AccountDao_Impl(
  __db: RoomDatabase,
) : AccountDao {
  /**
   * Used by every method: writes and reads take their connections from it, and createFlow
   * registers its table observer on it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert; its ten placeholders are filled by position in
   * bind.
   */
  private val __insertAdapterOfAccountEntity: EntityInsertAdapter<AccountEntity>

  /**
   * Binds only the id, so a delete never compares the other fields of the entity it is given.
   */
  private val __deleteAdapterOfAccountEntity: EntityDeleteOrUpdateAdapter<AccountEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAccountEntity = object : EntityInsertAdapter<AccountEntity>() {
      // OR REPLACE overwrites the row with the same id instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `accounts` (`id`,`name`,`broker`,`brokerId`,`environment`,`keyHint`,`createdAt`,`verifiedAt`,`requireApproval`,`maxContracts`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Index n fills the nth column of the INSERT list, e.g. index 5 is environment. All eight
      // text columns accept any string, so swapping two bindText lines would store values under
      // the wrong column names without raising an error.
      protected override fun bind(statement: SQLiteStatement, entity: AccountEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.broker)
        statement.bindText(4, entity.brokerId)
        statement.bindText(5, entity.environment)
        statement.bindText(6, entity.keyHint)
        statement.bindText(7, entity.createdAt)
        statement.bindText(8, entity.verifiedAt)
        // SQLite has no boolean type, so requireApproval is stored as 1 or 0.
        val _tmp: Int = if (entity.requireApproval) 1 else 0
        // Index 9 is requireApproval; the reads turn it back into a Boolean with != 0.
        statement.bindLong(9, _tmp.toLong())
        // maxContracts is widened from Int to Long here, and the reads narrow it with toInt(). The
        // round trip returns the same number because the value started as an Int.
        statement.bindLong(10, entity.maxContracts.toLong())
      }
    }
    this.__deleteAdapterOfAccountEntity = object : EntityDeleteOrUpdateAdapter<AccountEntity>() {
      // id is the primary key, so one call removes at most one row.
      protected override fun createQuery(): String = "DELETE FROM `accounts` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AccountEntity) {
        // The only placeholder is the id; no other field of the entity is read.
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction. An entity whose id is already stored
   * replaces all ten columns, e.g. changing maxContracts from 5 to 10 leaves no trace of the 5.
   */
  public override suspend fun insert(account: AccountEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAccountEntity.insert(_connection, account)
  }

  /**
   * Only the id is bound; deleting an id that is not stored changes nothing.
   */
  public override suspend fun delete(account: AccountEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfAccountEntity.handle(_connection, account)
  }

  /**
   * Runs read-only without a transaction and builds a new list on each call; an empty table gives
   * an empty list, not null.
   */
  public override suspend fun getAll(): List<AccountEntity> {
    // createdAt is compared as text, so rows follow time order only when the stored strings sort
    // that way. Equal createdAt values fall back to id, e.g. "a1" comes before "b2".
    val _sql: String = "SELECT * FROM accounts ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name once, before the loop, so the column order of SELECT *
        // does not matter. A missing column throws here before any row is read, and the finally
        // block still closes the statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBroker: Int = getColumnIndexOrThrow(_stmt, "broker")
        val _columnIndexOfBrokerId: Int = getColumnIndexOrThrow(_stmt, "brokerId")
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfKeyHint: Int = getColumnIndexOrThrow(_stmt, "keyHint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfRequireApproval: Int = getColumnIndexOrThrow(_stmt, "requireApproval")
        val _columnIndexOfMaxContracts: Int = getColumnIndexOrThrow(_stmt, "maxContracts")
        val _result: MutableList<AccountEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: AccountEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBroker: String
          _tmpBroker = _stmt.getText(_columnIndexOfBroker)
          val _tmpBrokerId: String
          _tmpBrokerId = _stmt.getText(_columnIndexOfBrokerId)
          val _tmpEnvironment: String
          _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment)
          val _tmpKeyHint: String
          _tmpKeyHint = _stmt.getText(_columnIndexOfKeyHint)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpVerifiedAt: String
          _tmpVerifiedAt = _stmt.getText(_columnIndexOfVerifiedAt)
          val _tmpRequireApproval: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRequireApproval).toInt()
          // Any nonzero value reads as true, e.g. a stored 2 gives true; only 0 gives false.
          _tmpRequireApproval = _tmp != 0
          val _tmpMaxContracts: Int
          _tmpMaxContracts = _stmt.getLong(_columnIndexOfMaxContracts).toInt()
          // The arguments are positional and follow the AccountEntity constructor order, so
          // reordering that class's properties needs the same change here and in the other two
          // reads.
          _item = AccountEntity(_tmpId,_tmpName,_tmpBroker,_tmpBrokerId,_tmpEnvironment,_tmpKeyHint,_tmpCreatedAt,_tmpVerifiedAt,_tmpRequireApproval,_tmpMaxContracts)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the loop finished or a getter threw.
        _stmt.close()
      }
    }
  }

  /**
   * Runs the query again whenever Room marks accounts as changed.
   */
  public override fun getAllFlow(): Flow<List<AccountEntity>> {
    val _sql: String = "SELECT * FROM accounts ORDER BY createdAt, id"
    // Watches only the accounts table. Each change Room records there runs this block again and
    // emits a freshly built list, and an exception thrown while reading reaches the collector.
    return createFlow(__db, false, arrayOf("accounts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBroker: Int = getColumnIndexOrThrow(_stmt, "broker")
        val _columnIndexOfBrokerId: Int = getColumnIndexOrThrow(_stmt, "brokerId")
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfKeyHint: Int = getColumnIndexOrThrow(_stmt, "keyHint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfRequireApproval: Int = getColumnIndexOrThrow(_stmt, "requireApproval")
        val _columnIndexOfMaxContracts: Int = getColumnIndexOrThrow(_stmt, "maxContracts")
        val _result: MutableList<AccountEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AccountEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBroker: String
          _tmpBroker = _stmt.getText(_columnIndexOfBroker)
          val _tmpBrokerId: String
          _tmpBrokerId = _stmt.getText(_columnIndexOfBrokerId)
          val _tmpEnvironment: String
          _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment)
          val _tmpKeyHint: String
          _tmpKeyHint = _stmt.getText(_columnIndexOfKeyHint)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpVerifiedAt: String
          _tmpVerifiedAt = _stmt.getText(_columnIndexOfVerifiedAt)
          val _tmpRequireApproval: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRequireApproval).toInt()
          _tmpRequireApproval = _tmp != 0
          val _tmpMaxContracts: Int
          _tmpMaxContracts = _stmt.getLong(_columnIndexOfMaxContracts).toInt()
          _item = AccountEntity(_tmpId,_tmpName,_tmpBroker,_tmpBrokerId,_tmpEnvironment,_tmpKeyHint,_tmpCreatedAt,_tmpVerifiedAt,_tmpRequireApproval,_tmpMaxContracts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: String): AccountEntity? {
    val _sql: String = "SELECT * FROM accounts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id fills the single placeholder at index 1 before any step, so the query filters on
        // it.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBroker: Int = getColumnIndexOrThrow(_stmt, "broker")
        val _columnIndexOfBrokerId: Int = getColumnIndexOrThrow(_stmt, "brokerId")
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfKeyHint: Int = getColumnIndexOrThrow(_stmt, "keyHint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfRequireApproval: Int = getColumnIndexOrThrow(_stmt, "requireApproval")
        val _columnIndexOfMaxContracts: Int = getColumnIndexOrThrow(_stmt, "maxContracts")
        val _result: AccountEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBroker: String
          _tmpBroker = _stmt.getText(_columnIndexOfBroker)
          val _tmpBrokerId: String
          _tmpBrokerId = _stmt.getText(_columnIndexOfBrokerId)
          val _tmpEnvironment: String
          _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment)
          val _tmpKeyHint: String
          _tmpKeyHint = _stmt.getText(_columnIndexOfKeyHint)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpVerifiedAt: String
          _tmpVerifiedAt = _stmt.getText(_columnIndexOfVerifiedAt)
          val _tmpRequireApproval: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRequireApproval).toInt()
          _tmpRequireApproval = _tmp != 0
          val _tmpMaxContracts: Int
          _tmpMaxContracts = _stmt.getLong(_columnIndexOfMaxContracts).toInt()
          _result = AccountEntity(_tmpId,_tmpName,_tmpBroker,_tmpBrokerId,_tmpEnvironment,_tmpKeyHint,_tmpCreatedAt,_tmpVerifiedAt,_tmpRequireApproval,_tmpMaxContracts)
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
     * No type converters are needed because every column of accounts is plain text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
