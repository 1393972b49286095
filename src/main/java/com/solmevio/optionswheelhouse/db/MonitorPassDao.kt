/*
 * Room access to monitor_passes rows: insert adds a pass, the reads list passes newest first by
 * startedAt, and getAllFlow emits the list again whenever Room sees the table change.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MonitorPassDao {
    @Insert
    suspend fun insert(pass: MonitorPassEntity)

    /**
     * Filters by runId and returns at most limit rows, 20 by default; fewer matches return them
     * all.
     */
    @Query("SELECT * FROM monitor_passes WHERE runId = :runId ORDER BY startedAt DESC LIMIT :limit")
    suspend fun getRecentForRun(runId: String, limit: Int = 20): List<MonitorPassEntity>

    @Query("SELECT * FROM monitor_passes ORDER BY startedAt DESC")
    suspend fun getAll(): List<MonitorPassEntity>

    @Query("SELECT * FROM monitor_passes ORDER BY startedAt DESC")
    fun getAllFlow(): Flow<List<MonitorPassEntity>>

    /**
     * Keeps the 5000 newest rows by startedAt. For example, 5003 rows lose the 3 oldest, and 5000 or
     * fewer lose nothing.
     */
    @Query("""
        DELETE FROM monitor_passes
        WHERE id NOT IN (
          SELECT id FROM monitor_passes ORDER BY startedAt DESC LIMIT 5000
        )
    """)
    suspend fun retainLatestFiveThousand()
}
