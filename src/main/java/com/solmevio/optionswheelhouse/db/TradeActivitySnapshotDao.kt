/*
 * Room access to the trade_activity_snapshots table; insert replaces a row with a clashing primary
 * key.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for per-account trade activity snapshots.
 */
@Dao
interface TradeActivitySnapshotDao {

    /**
     * No ORDER BY, so row order is not fixed; re-emits all rows on any table change.
     */
    @Query("SELECT * FROM trade_activity_snapshots")
    fun getAllFlow(): Flow<List<TradeActivitySnapshotEntity>>

    /**
     * Null if no row matches; if several do, LIMIT 1 picks an unspecified one.
     */
    @Query("SELECT * FROM trade_activity_snapshots WHERE accountId = :accountId LIMIT 1")
    suspend fun getByAccount(accountId: String): TradeActivitySnapshotEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(snapshot: TradeActivitySnapshotEntity)
}
