/*
 * Describes a scanner_schedules row. Room cannot store the days list column directly, so a
 * List<Int> converter must be registered on the database.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scanner_schedules")
data class ScannerScheduleEntity(
    @PrimaryKey val id: String,
    val accountId: String,
    val name: String,
    val scanType: String,
    val scheduleType: String,
    val time: String? = null,
    val intervalMinutes: Int? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val days: List<Int>,
    val enabled: Boolean,
    val lastRunDate: String? = null,
    val parametersJson: String = "{}" // scan parameters as JSON
)
