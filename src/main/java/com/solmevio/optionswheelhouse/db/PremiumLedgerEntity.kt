/*
 * Describes one row of premium_ledger. An id of 0 lets the database assign the key, and the sign
 * of amount separates credit received from debit paid.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "premium_ledger")
data class PremiumLedgerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val accountId: String,
    val orderId: String,
    val proposalId: String,
    val symbol: String,              // e.g. "SPY"
    val kind: String,
    val amount: Double,                            // positive = credit received; negative = debit paid
    val at: String
)
