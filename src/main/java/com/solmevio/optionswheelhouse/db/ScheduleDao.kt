/*
 * Declares Room access to the schedules table, which is keyed by a string id. There are insert,
 * update and delete calls, a Flow and a one-time read of every row, and a lookup by id.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ScheduleDao {
    /**
     * If a row already has this id, it is replaced instead of the insert failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(schedule: ScheduleEntity)

    @Update
    suspend fun update(schedule: ScheduleEntity)

    @Delete
    suspend fun delete(schedule: ScheduleEntity)

    /**
     * The Flow sends the whole table again after any change to schedules.
     */
    @Query("SELECT * FROM schedules")
    fun getAllFlow(): Flow<List<ScheduleEntity>>

    /**
     * Like getAllFlow, this has no ORDER BY, so row order is not guaranteed.
     */
    @Query("SELECT * FROM schedules")
    suspend fun getAll(): List<ScheduleEntity>

    /**
     * Returns null if no schedule has that id.
     */
    @Query("SELECT * FROM schedules WHERE id = :id")
    suspend fun getById(id: String): ScheduleEntity?
}
