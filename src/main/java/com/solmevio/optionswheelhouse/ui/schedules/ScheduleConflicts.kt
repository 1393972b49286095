/*
 * Detects timing clashes between strategy schedules and scanner schedules on the same account, and
 * proposes a later time that clears them. Each public overload turns both entity types into one
 * private Slot shape, tagged by kind. It then hands the candidate and every existing slot to find
 * or suggest. find expands each slot into the minutes of the day it fires at and reports the
 * earliest shared minute for each clashing schedule. suggest reruns find on shifted copies of the
 * candidate, so find decides every result it returns.
 */
package com.solmevio.optionswheelhouse.ui.schedules

import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.db.ScheduleEntity

object ScheduleConflicts {
    /**
     * Common shape for both entity kinds; kind is "strategy" or "scanner", and kind together with
     * id identifies a schedule, so equal ids across the two kinds still count as different
     * schedules.
     */
    private data class Slot(
        val kind: String,
        val id: String,
        val accountId: String,
        val name: String,
        val scheduleType: String,
        val time: String?,
        val intervalMinutes: Int?,
        val startTime: String?,
        val endTime: String?,
        val days: List<Int>,
        val enabled: Boolean
    )

    /**
     * Returns null both when the candidate has no conflict and when no shift clears it, so the
     * result alone does not tell these cases apart.
     */
    fun suggestOpenSlot(
        candidate: ScheduleEntity,
        existingSchedules: List<ScheduleEntity>,
        scannerSchedules: List<ScannerScheduleEntity> = emptyList()
    ): OpenScheduleSlot? {
        val candidateSlot = slot(candidate)
        val existing = existingSchedules.map { slot(it) } + scannerSchedules.map { slot(it) }
        return suggest(candidateSlot, existing)
    }

    fun suggestOpenSlot(
        candidate: ScannerScheduleEntity,
        existingSchedules: List<ScheduleEntity>,
        scannerSchedules: List<ScannerScheduleEntity>
    ): OpenScheduleSlot? {
        val candidateSlot = slot(candidate)
        val existing = existingSchedules.map { slot(it) } + scannerSchedules.map { slot(it) }
        return suggest(candidateSlot, existing)
    }

    /**
     * scannerSchedules defaults to empty here, so a caller passing only strategy schedules is
     * checked against those alone; the scanner overloads require both lists.
     */
    fun findConflicts(
        candidate: ScheduleEntity,
        existingSchedules: List<ScheduleEntity>,
        scannerSchedules: List<ScannerScheduleEntity> = emptyList()
    ): List<ConflictInfo> {
        val candidateSlot = slot(candidate)
        val existing = existingSchedules.map { slot(it) } + scannerSchedules.map { slot(it) }
        return find(candidateSlot, existing)
    }

    fun findConflicts(
        candidate: ScannerScheduleEntity,
        existingSchedules: List<ScheduleEntity>,
        scannerSchedules: List<ScannerScheduleEntity>
    ): List<ConflictInfo> {
        val candidateSlot = slot(candidate)
        val existing = existingSchedules.map { slot(it) } + scannerSchedules.map { slot(it) }
        return find(candidateSlot, existing)
    }

    private fun find(candidate: Slot, existing: List<Slot>): List<ConflictInfo> {
        if (!candidate.enabled || candidate.days.isEmpty()) return emptyList()
        val candidateMinutes = occurrenceMinutes(candidate) ?: return emptyList()
        return existing.mapNotNull { other ->
            if (!other.enabled || other.accountId != candidate.accountId) return@mapNotNull null
            // Skips an entry with the same kind and id, so a schedule never conflicts with its own
            // saved copy when that copy is in existing.
            if (other.kind == candidate.kind && other.id == candidate.id) return@mapNotNull null
            // Sharing any one day is enough; minutes are then compared as if both ran on that day.
            if (other.days.none { it in candidate.days }) return@mapNotNull null
            val otherMinutes = occurrenceMinutes(other) ?: return@mapNotNull null
            // Picks the earliest shared minute; e.g. 09:30–11:00 every 30 (570, 600, 630) against
            // a single 10:00 (600) reports "10:00".
            val firstConflict = candidateMinutes.intersect(otherMinutes).minOrNull() ?: return@mapNotNull null
            ConflictInfo(other.id, other.name, minutesToTime(firstConflict), other.kind)
        }
    }

    // Shifts the candidate forward one minute at a time until it no longer conflicts, staying before market close.
    private fun suggest(candidate: Slot, existing: List<Slot>): OpenScheduleSlot? {
        if (find(candidate, existing).isEmpty()) return null
        val marketClose = 16 * 60
        return if (candidate.scheduleType == "interval") {
            val start = timeToMinutes(candidate.startTime ?: "09:30") ?: return null
            val end = timeToMinutes(candidate.endTime ?: "16:00") ?: return null
            // Unlike occurrenceMinutes, a missing interval gives up here instead of defaulting to
            // 60.
            val interval = candidate.intervalMinutes ?: return null
            if (interval <= 0 || start >= end) return null
            // Shifts stay below one interval and never push the end past 16:00; e.g. 09:30–15:00
            // every 30 allows shifts 1..29, while an end of 16:00 gives 0, an empty range and a
            // null result.
            val maxShift = minOf(interval - 1, marketClose - end)
            (1..maxShift).firstNotNullOfOrNull { shift ->
                val shifted = candidate.copy(
                    startTime = minutesToTime(start + shift),
                    endTime = minutesToTime(end + shift)
                )
                if (find(shifted, existing).isEmpty()) {
                    OpenScheduleSlot(startTime = shifted.startTime, endTime = shifted.endTime)
                } else {
                    null
                }
            }
        } else {
            // A missing time yields null here, although find treats it as 10:00.
            val base = timeToMinutes(candidate.time ?: return null) ?: return null
            // The latest time offered is 15:59; a base at or after 16:00 makes the range empty and
            // the result null.
            val maxShift = marketClose - 1 - base
            (1..maxShift).firstNotNullOfOrNull { shift ->
                val shifted = candidate.copy(time = minutesToTime(base + shift))
                if (find(shifted, existing).isEmpty()) {
                    OpenScheduleSlot(time = shifted.time)
                } else {
                    null
                }
            }
        }
    }

    private fun occurrenceMinutes(schedule: Slot): Set<Int>? {
        return if (schedule.scheduleType == "interval") {
            val start = timeToMinutes(schedule.startTime ?: "09:30") ?: return null
            val end = timeToMinutes(schedule.endTime ?: "16:00") ?: return null
            val interval = schedule.intervalMinutes ?: 60
            // Rejects nonpositive steps and empty windows; otherwise occurrences run from start up
            // to but not including end, with the step defaulting to 60 minutes.
            if (interval <= 0 || start >= end) return null
            (start until end step interval).toSet()
        } else {
            // Single-time schedules fire once, at 10:00 when no time is set.
            setOf(timeToMinutes(schedule.time ?: "10:00") ?: return null)
        }
    }

    /**
     * Accepts only hour:minute with one colon and in-range values, e.g. "09:30" gives 570;
     * anything else returns null, which callers treat as having no occurrences.
     */
    private fun timeToMinutes(time: String): Int? {
        val parts = time.split(":")
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null
        return hour * 60 + minute
    }

    /**
     * Inverse of timeToMinutes with zero padding: 570 becomes "09:30".
     */
    private fun minutesToTime(minutes: Int): String =
        String.format("%02d:%02d", minutes / 60, minutes % 60)

    private fun slot(entity: ScheduleEntity): Slot =
        Slot(
            kind = "strategy",
            id = entity.id,
            accountId = entity.accountId,
            name = entity.name,
            scheduleType = entity.scheduleType,
            time = entity.time,
            intervalMinutes = entity.intervalMinutes,
            startTime = entity.startTime,
            endTime = entity.endTime,
            days = entity.days,
            enabled = entity.enabled
        )

    private fun slot(entity: ScannerScheduleEntity): Slot =
        Slot(
            kind = "scanner",
            id = entity.id,
            accountId = entity.accountId,
            name = entity.name,
            scheduleType = entity.scheduleType,
            time = entity.time,
            intervalMinutes = entity.intervalMinutes,
            startTime = entity.startTime,
            endTime = entity.endTime,
            days = entity.days,
            enabled = entity.enabled
        )
}
