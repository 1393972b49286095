/*
 * Declares Room access to scanner_schedules. Rows are keyed by their string id: insert adds or
 * replaces a row, and update and delete match on that id. Both list reads sort by account and then
 * by name.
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
interface ScannerScheduleDao {

    /**
     * REPLACE means a row that has the same id is removed first and the new one is written in its
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(schedule: ScannerScheduleEntity)

    /**
     * Update and delete match on the id. If no row has that id, nothing changes.
     */
    @Update
    suspend fun update(schedule: ScannerScheduleEntity)

    @Delete
    suspend fun delete(schedule: ScannerScheduleEntity)

    @Query("SELECT * FROM scanner_schedules ORDER BY accountId, name")
    fun getAllFlow(): Flow<List<ScannerScheduleEntity>>

    @Query("SELECT * FROM scanner_schedules ORDER BY accountId, name")
    suspend fun getAll(): List<ScannerScheduleEntity>

    @Query("SELECT * FROM scanner_schedules WHERE id = :id")
    suspend fun getById(id: String): ScannerScheduleEntity?
}
