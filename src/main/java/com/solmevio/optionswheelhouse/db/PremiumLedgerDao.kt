/*
 * Room access to premium_ledger: list rows by account, insert, and test whether an order id is
 * recorded.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PremiumLedgerDao {

    /**
     * Newest first, ordered by at.
     */
    @Query("SELECT * FROM premium_ledger WHERE accountId = :accountId ORDER BY at DESC")
    suspend fun getByAccount(accountId: String): List<PremiumLedgerEntity>

    /**
     * IGNORE skips rows that conflict, and Room then returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entry: PremiumLedgerEntity): Long

    @Query("SELECT EXISTS(SELECT 1 FROM premium_ledger WHERE orderId = :orderId)")
    suspend fun exists(orderId: String): Boolean
}
