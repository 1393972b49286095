/*
 * Implements VaultDao against the vault_entries table, using one insert adapter built at
 * construction and reused. Inserts replace any existing row for the same accountId, so each
 * account has at most one entry. Lookup and delete each prepare a statement bound to accountId,
 * run it through performSuspending and close it in finally.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "LocalVariableName", "MayBeConstant",
    "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName",
    "UNUSED_ANONYMOUS_PARAMETER", "unused")
public class VaultDao_Impl(
  __db: RoomDatabase,
) : VaultDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfVaultEntity: EntityInsertAdapter<VaultEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfVaultEntity = object : EntityInsertAdapter<VaultEntity>() {
      // OR REPLACE makes insert act as an upsert keyed on the accountId primary key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `vault_entries` (`accountId`,`iv`,`tag`,`ciphertext`) VALUES (?,?,?,?)"

      // All four columns are bound as text with no null handling because every VaultEntity field
      // is a non-null String; a second insert for the same account overwrites iv, tag and
      // ciphertext together.
      protected override fun bind(statement: SQLiteStatement, entity: VaultEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.iv)
        statement.bindText(3, entity.tag)
        statement.bindText(4, entity.ciphertext)
      }
    }
  }

  public override suspend fun insert(entry: VaultEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVaultEntity.insert(_connection, entry)
  }

  public override suspend fun getByAccount(accountId: String): VaultEntity? {
    val _sql: String = "SELECT * FROM vault_entries WHERE accountId = ?"
    // Runs read-only outside a transaction and returns null when the account has no row; since
    // accountId is the primary key, at most one row can match.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, accountId)
        // Columns are resolved by name so the column order of SELECT * does not matter; a missing
        // column throws.
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfIv: Int = getColumnIndexOrThrow(_stmt, "iv")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
        val _result: VaultEntity?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpIv: String
          _tmpIv = _stmt.getText(_columnIndexOfIv)
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpCiphertext: String
          _tmpCiphertext = _stmt.getText(_columnIndexOfCiphertext)
          _result = VaultEntity(_tmpAccountId,_tmpIv,_tmpTag,_tmpCiphertext)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(accountId: String) {
    val _sql: String = "DELETE FROM vault_entries WHERE accountId = ?"
    // Runs as a write inside a transaction; one step executes the delete, and an accountId with no
    // row simply removes nothing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, accountId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because all columns are plain strings.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
