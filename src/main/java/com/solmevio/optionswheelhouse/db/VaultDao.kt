/*
 * Gives account-keyed access to vault entries: an insert replaces any row with the same accountId,
 * a lookup returns null when there is none, and delete removes that account's row.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VaultDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: VaultEntity)

    @Query("SELECT * FROM vault_entries WHERE accountId = :accountId")
    suspend fun getByAccount(accountId: String): VaultEntity?

    @Query("DELETE FROM vault_entries WHERE accountId = :accountId")
    suspend fun delete(accountId: String)
}
