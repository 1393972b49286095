package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Per-account snapshot of trade fills and fees, each stored as a JSON list.
 */
@Entity(tableName = "trade_activity_snapshots")
data class TradeActivitySnapshotEntity(
    @PrimaryKey val accountId: String,
    val syncedAt: String? = null,
    val lastError: String? = null,
    val fillsJson: String = "[]",
    val feesJson: String = "[]",
    val activityCursorAt: String? = null
)
