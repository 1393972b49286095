/*
 * Room entity for one row of monitor_passes, keyed by a string id.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Timestamps, status and error are stored as text, and eventsJson defaults to the JSON empty array
 * [] when not given.
 */
@Entity(tableName = "monitor_passes")
data class MonitorPassEntity(
    @PrimaryKey val id: String,
    val runId: String,
    val accountId: String,
    val accountName: String,
    val strategyId: String,
    val strategyName: String,
    val symbol: String?,
    val startedAt: String,
    val finishedAt: String?,
    val status: String,
    val error: String?,
    val eventsJson: String = "[]"
)
