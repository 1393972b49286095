/*
 * Declares the Room operations on the accounts table, which AccountDao_Impl carries out: ordered
 * list reads as a one-shot call or as a Flow that re-emits, a lookup by id, and whole-row insert
 * and delete.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AccountDao {
    /**
     * Oldest account first.
     */
    @Query("SELECT * FROM accounts ORDER BY createdAt, id")
    suspend fun getAll(): List<AccountEntity>

    /**
     * Re-emits the full list whenever accounts changes.
     */
    @Query("SELECT * FROM accounts ORDER BY createdAt, id")
    fun getAllFlow(): Flow<List<AccountEntity>>

    /**
     * Returns null when no row has this id; id is the primary key, so at most one row can match.
     */
    @Query("SELECT * FROM accounts WHERE id = :id")
    suspend fun getById(id: String): AccountEntity?

    /**
     * A matching id replaces the whole existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(account: AccountEntity)

    /**
     * Matches by primary key id only.
     */
    @Delete
    suspend fun delete(account: AccountEntity)
}
