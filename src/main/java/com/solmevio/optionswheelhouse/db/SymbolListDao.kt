/*
 * Room access to the symbol_lists table; reads return every list sorted by name, unfiltered by
 * account, and insert overwrites a row with the same id.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for symbol lists.
 */
@Dao
interface SymbolListDao {
    /**
     * Re-emits the full sorted list whenever the table changes.
     */
    @Query("SELECT * FROM symbol_lists ORDER BY name ASC")
    fun getAllFlow(): Flow<List<SymbolListEntity>>

    @Query("SELECT * FROM symbol_lists ORDER BY name ASC")
    suspend fun getAll(): List<SymbolListEntity>

    /**
     * Null when no list has this id.
     */
    @Query("SELECT * FROM symbol_lists WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): SymbolListEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(list: SymbolListEntity)

    @Delete
    suspend fun delete(list: SymbolListEntity)

    /**
     * Returns the number of rows deleted; unknown or repeated ids add nothing to it.
     */
    @Query("DELETE FROM symbol_lists WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>): Int
}
