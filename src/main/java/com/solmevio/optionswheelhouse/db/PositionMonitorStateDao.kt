/*
 * Room access for position_monitor_state rows, written and read by id.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PositionMonitorStateDao {
    /**
     * REPLACE makes insert overwrite any row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(state: PositionMonitorStateEntity)

    @Query("SELECT * FROM position_monitor_state WHERE id = :id")
    suspend fun getById(id: String): PositionMonitorStateEntity?
}
