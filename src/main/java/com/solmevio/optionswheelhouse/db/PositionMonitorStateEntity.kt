/*
 * Room row for position_monitor_state holding an account, entry order, highProfitPercent and
 * updatedAt per id.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "position_monitor_state")
data class PositionMonitorStateEntity(
    @PrimaryKey val id: String,
    val accountId: String,
    val entryOrderId: String,
    val highProfitPercent: Double,
    val updatedAt: String
)
