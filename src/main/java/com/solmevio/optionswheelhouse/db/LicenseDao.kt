/*
 * Reads, replaces and wipes license rows. getLicense looks only at id 0, so an inserted row is
 * visible to it only when its id is 0.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LicenseDao {
    /**
     * Reads the single license row (id 0), or null when none is stored.
     */
    @Query("SELECT * FROM license_info WHERE id = 0")
    suspend fun getLicense(): LicenseEntity?

    /**
     * REPLACE overwrites the stored row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(license: LicenseEntity)

    /**
     * Removes every row, not only id 0, so getLicense returns null afterwards.
     */
    @Query("DELETE FROM license_info")
    suspend fun clear()
}
