package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface StrategyRunDao {
    /**
     * The Flow re-emits the full list, newest first, whenever strategy_runs changes.
     */
    @Query("SELECT * FROM strategy_runs ORDER BY startedAt DESC")
    fun getAllFlow(): Flow<List<StrategyRunEntity>>

    @Query("SELECT * FROM strategy_runs ORDER BY startedAt DESC")
    suspend fun getAll(): List<StrategyRunEntity>

    @Query("SELECT * FROM strategy_runs WHERE id = :id")
    suspend fun getById(id: String): StrategyRunEntity?

    @Query(
        "SELECT * FROM strategy_runs " +
        "WHERE accountId = :accountId AND strategyId = :strategyId " +
        "AND runType = 'proposal' " +
        "ORDER BY startedAt DESC LIMIT :limit"
    )
    /**
     * Only proposal runs, newest first, capped at limit rows (20 by default).
     */
    suspend fun getRecentForStrategy(accountId: String, strategyId: String, limit: Int = 20): List<StrategyRunEntity>

    @Query(
        "SELECT * FROM strategy_runs " +
        "WHERE accountId = :accountId AND strategyId = :strategyId AND runType = 'proposal' " +
        "ORDER BY startedAt DESC"
    )
    suspend fun getProposalRunsForStrategy(accountId: String, strategyId: String): List<StrategyRunEntity>

    /**
     * REPLACE deletes any row with the same primary key before inserting. Returns the new rowId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(run: StrategyRunEntity): Long
    /**
     * Returns the number of rows changed. This is 0 when no run has this id.
     */
    @Update                                          suspend fun update(run: StrategyRunEntity): Int
}
