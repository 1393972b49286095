/*
 * Holds one row per account with iv, tag and ciphertext, all non-null text.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vault_entries")
data class VaultEntity(
    @PrimaryKey val accountId: String,
    val iv: String,
    val tag: String,
    val ciphertext: String
)
