package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A broker account. environment is "paper" or "live"; keyHint is the masked API key shown in the
 * UI, while the credentials themselves live sealed in vault_entries under the same id.
 */
@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey val id: String,
    val name: String,
    val broker: String,
    val brokerId: String,
    val environment: String,
    val keyHint: String,
    val createdAt: String,
    val verifiedAt: String,
    val requireApproval: Boolean,
    val maxContracts: Int
)
