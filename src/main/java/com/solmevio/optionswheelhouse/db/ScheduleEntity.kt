package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// ─────────────────────────────────────────────────────────────────────────────
// SCHEDULE
// ─────────────────────────────────────────────────────────────────────────────

@Entity(tableName = "schedules")
/**
 * Each schedule belongs to one account and one strategy. Room cannot store the days List
 * directly, so a type converter must be registered.
 */
data class ScheduleEntity(
    @PrimaryKey val id: String,
    val accountId: String,
    val name: String,
    val strategyId: String,
    val targetType: String = "symbol",
    val symbol: String? = null,
    val listId: String? = null,
    val scheduleType: String,
    val time: String? = null,
    val intervalMinutes: Int? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val days: List<Int>,
    val enabled: Boolean,
    val lastRunDate: String? = null,
    val lastRunSlot: String? = null,
    val lastRunKind: String? = null,
    val parametersJson: String = "{}",
    /** How the schedule's target list is resolved; defaults to "saved". */
    val listPolicy: String = "saved",
    val scanType: String? = null
)
