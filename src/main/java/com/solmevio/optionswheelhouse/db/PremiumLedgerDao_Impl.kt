/*
 * Implements the premium ledger DAO on a RoomDatabase. Inserts go through one insert adapter built
 * in init and reused for every call. The two reads each prepare a statement on the connection that
 * performSuspending supplies, bind the argument, step through the rows and close the statement.
 * The reads pass true and false, so they run read-only and outside a transaction.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class PremiumLedgerDao_Impl(
  __db: RoomDatabase,
) : PremiumLedgerDao {
  private val __db: RoomDatabase

  /**
   * Holds the insert SQL and the binding of entity fields to it. Its column order must stay in
   * step with bind.
   */
  private val __insertAdapterOfPremiumLedgerEntity: EntityInsertAdapter<PremiumLedgerEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPremiumLedgerEntity = object : EntityInsertAdapter<PremiumLedgerEntity>() {
      // An id of 0 is bound as NULL, so SQLite assigns a new rowid. Any other id is kept, and with
      // OR IGNORE a duplicate id is skipped instead of overwriting.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `premium_ledger` (`id`,`accountId`,`orderId`,`proposalId`,`symbol`,`kind`,`amount`,`at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Parameter indexes follow the column list in createQuery, starting at 1. Index 1 feeds
      // nullif, so an id of 0 becomes NULL there and an id of 7 stays 7.
      protected override fun bind(statement: SQLiteStatement, entity: PremiumLedgerEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.orderId)
        statement.bindText(4, entity.proposalId)
        statement.bindText(5, entity.symbol)
        statement.bindText(6, entity.kind)
        statement.bindDouble(7, entity.amount)
        statement.bindText(8, entity.at)
      }
    }
  }

  /**
   * This runs as a write inside a transaction and returns the rowid of the new row, or -1 when
   * the row is skipped.
   */
  public override suspend fun insert(entry: PremiumLedgerEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPremiumLedgerEntity.insertAndReturnId(_connection, entry)
  }

  /**
   * Returns every ledger row for the account. They are sorted by the stored `at` text in
   * descending order, so they come out newest first only when that text sorts in time order.
   */
  public override suspend fun getByAccount(accountId: String): List<PremiumLedgerEntity> {
    val _sql: String = "SELECT * FROM premium_ledger WHERE accountId = ? ORDER BY at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        // Each column index is looked up by name once, before the loop. The mapping therefore does
        // not depend on the column order of SELECT *, and a missing column throws before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfOrderId: Int = getColumnIndexOrThrow(_stmt, "orderId")
        val _columnIndexOfProposalId: Int = getColumnIndexOrThrow(_stmt, "proposalId")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: MutableList<PremiumLedgerEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one. An account with
        // no rows gives an empty list, not null.
        while (_stmt.step()) {
          val _item: PremiumLedgerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpOrderId: String
          _tmpOrderId = _stmt.getText(_columnIndexOfOrderId)
          val _tmpProposalId: String
          _tmpProposalId = _stmt.getText(_columnIndexOfProposalId)
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpAt: String
          _tmpAt = _stmt.getText(_columnIndexOfAt)
          // The arguments are positional and must match the constructor order of
          // PremiumLedgerEntity.
          _item = PremiumLedgerEntity(_tmpId,_tmpAccountId,_tmpOrderId,_tmpProposalId,_tmpSymbol,_tmpKind,_tmpAmount,_tmpAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even if a getter or the
        // constructor throws partway through.
        _stmt.close()
      }
    }
  }

  /**
   * SELECT EXISTS always yields one row holding 0 or 1. If any row has orderId "A1", step() is
   * true and getLong(0) gives 1, which maps to true. With no match it gives 0 and the result is
   * false.
   */
  public override suspend fun exists(orderId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM premium_ledger WHERE orderId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, orderId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // Gives false if no row comes back at all.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to Long, String or Double, so no type converter is
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
