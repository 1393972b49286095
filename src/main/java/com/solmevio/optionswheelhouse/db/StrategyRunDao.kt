/*
 * Room DAO for run records in strategy_runs, the only table its queries touch. Every list read
 * sorts by startedAt, newest first, and comes either as a Flow that emits again when the table
 * changes or as a one-shot suspend call. Runs are added with insert and changed in place by
 * primary key with update.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface StrategyRunDao {
    @Query("SELECT * FROM strategy_runs ORDER BY startedAt DESC")
    fun getAllFlow(): Flow<List<StrategyRunEntity>>

    @Query("SELECT * FROM strategy_runs ORDER BY startedAt DESC")
    suspend fun getAll(): List<StrategyRunEntity>

    @Query("SELECT * FROM strategy_runs WHERE id = :id")
    suspend fun getById(id: String): StrategyRunEntity?

    @Query(
        "SELECT * FROM strategy_runs " +
        "WHERE accountId = :accountId AND strategyId = :strategyId " +
        "ORDER BY startedAt DESC LIMIT :limit"
    )
    /**
     * Runs newest first, capped at limit rows (20 by default).
     */
    suspend fun getRecentForStrategy(accountId: String, strategyId: String, limit: Int = 20): List<StrategyRunEntity>

    /**
     * The LIKE test matches "proposal" anywhere in eventsJson, whether in a key or a value, and
     * this query has no row limit.
     */
    @Query(
        "SELECT * FROM strategy_runs " +
        "WHERE accountId = :accountId AND strategyId = :strategyId AND eventsJson LIKE '%proposal%' " +
        "ORDER BY startedAt DESC"
    )
    suspend fun getProposalRunsForStrategy(accountId: String, strategyId: String): List<StrategyRunEntity>

    /**
     * Uses Room's default ABORT strategy, so an existing primary key throws. Returns the new rowId.
     */
    @Insert                                          suspend fun insert(run: StrategyRunEntity): Long
    /**
     * Returns the number of rows changed, so 0 means no run has that id.
     */
    @Update                                          suspend fun update(run: StrategyRunEntity): Int
}
