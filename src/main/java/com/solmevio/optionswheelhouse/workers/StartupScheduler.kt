/*
 * At startup, moves any strategy run still marked running to interrupted, then walks every stored
 * trading schedule on a background IO coroutine. For each enabled trading schedule it may enqueue
 * an immediate catch-up run and then asks TradingScheduler to queue the next regular run. Enabled
 * scanner schedules are queued last. Recovery finishes before schedules are read, so runs left
 * over from the stopped process are closed out before new work is queued.
 */
package com.solmevio.optionswheelhouse.workers

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * StartupScheduler restores scheduling state:
 * 1. Mark interrupted runs
 * 2. Evaluate missed schedules
 * 3. Trigger catch-up when appropriate
 */
class StartupScheduler(
    private val context: Context,
    private val database: AppDatabase
) {
    /**
     * checkAndSchedule returns at once; all of its work runs on this IO scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun checkAndSchedule() {
        scope.launch {
            recoverInterruptedRuns()
            
            val schedules = database.scheduleDao().getAll()
            // Taken in MarketSchedule.zone so the day of week and clock times checked below are
            // read in that zone.
            val now = LocalDateTime.now(MarketSchedule.zone)
            
            for (schedule in schedules) {
                // A disabled schedule skips both the catch-up check and the rescheduling call.
                if (!schedule.enabled) continue
                
                // The catch-up uses the unique name "catch-up-<id>" and regular work uses
                // "strategy:<id>", so queueing one does not replace the other.
                if (isCatchUpNeeded(schedule, now)) {
                    triggerCatchUp(schedule)
                }
                
                // Re-schedule starting from now
                TradingScheduler(context).schedule(schedule)
            }
            
            // Also schedule scanners
            val scannerSchedules = database.scannerScheduleDao().getAll()
            for (scanner in scannerSchedules.filter { it.enabled }) {
                TradingScheduler(context).scheduleScanner(scanner)
            }
        }
    }

    /**
     * Loads every run and filters in memory; finishedAt gets an ISO-8601 UTC instant string.
     */
    private suspend fun recoverInterruptedRuns() {
        val runs = database.strategyRunDao().getAll()
        val now = Instant.now().toString()
        for (run in runs) {
            if (run.status == "running") {
                database.strategyRunDao().update(
                    run.copy(
                        status = "interrupted",
                        finishedAt = now,
                        error = "Application stopped before this run completed. Broker order state must be reconciled."
                    )
                )
            }
        }
    }

    private fun isCatchUpNeeded(schedule: ScheduleEntity, now: LocalDateTime): Boolean {
        // DayOfWeek runs from 1 (Monday) to 7 (Sunday), so Sunday gives 7 % 7 = 0 and Saturday
        // stays 6; schedule.days must use 0–6.
        val todayDow = now.dayOfWeek.value % 7 // Convert to 0=Sunday
        if (todayDow !in schedule.days) return false
        
        // Don't catch up if already ran today
        if (schedule.lastRunDate?.let { LocalDate.parse(it) } == now.toLocalDate()) return false
        
        // "once" schedules are checked against time, and every other type against startTime.
        // Example: a once schedule at 09:45, checked at 10:00 on a listed day with lastRunDate
        // yesterday, returns true. A missing time returns false.
        return when (schedule.scheduleType) {
            "once" -> {
                val runTime = schedule.time?.let { LocalTime.parse(it) } ?: return false
                runTime.isBefore(now.toLocalTime())
            }
            else -> {
                val start = schedule.startTime?.let { LocalTime.parse(it) } ?: return false
                start.isBefore(now.toLocalTime())
            }
        }
    }

    private fun triggerCatchUp(schedule: ScheduleEntity) {
        val data = TradingScheduler(context).createInputData(schedule, "catch-up:${schedule.id}")
        val request = OneTimeWorkRequestBuilder<TradingWorker>()
            .setInputData(data)
            .build()
        
        // KEEP drops this request while a catch-up for the same schedule is still queued or
        // running. Unlike the regular runs, it carries no network constraint.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "catch-up-${schedule.id}",
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
