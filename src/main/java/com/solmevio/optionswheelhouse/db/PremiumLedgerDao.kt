package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PremiumLedgerDao {

    @Query("SELECT * FROM premium_ledger WHERE accountId = :accountId ORDER BY at DESC")
    suspend fun getByAccount(accountId: String): List<PremiumLedgerEntity>

    /**
     * Uses Room's default ABORT strategy, so a key conflict throws. Returns the new row id.
     */
    @Insert
    suspend fun insert(entry: PremiumLedgerEntity): Long

    @Query("SELECT EXISTS(SELECT 1 FROM premium_ledger WHERE orderId = :orderId)")
    suspend fun exists(orderId: String): Boolean
}
