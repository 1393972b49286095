/*
 * Turns stored trading and scanner schedules into one-time WorkManager requests. schedule and
 * scheduleScanner ask MarketSchedule for the next fire instant and convert it into a non-negative
 * initial delay. They then enqueue under a per-schedule unique name with REPLACE, so each call
 * replaces the pending request for that schedule, and a disabled schedule cancels it. Each request
 * fires once, so the next occurrence is only queued when these methods are called again. Manual
 * runs are queued at once with KEEP under separate names. The input Data carries the schedule
 * fields plus a trigger label.
 */
package com.solmevio.optionswheelhouse.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * TradingScheduler schedules trading and scanner work.
 * Uses Android WorkManager for background scheduling.
 */
class TradingScheduler(private val context: Context) {
    
    fun schedule(schedule: ScheduleEntity) {
        val workName = "strategy:${schedule.id}"
        if (!schedule.enabled) {
            WorkManager.getInstance(context).cancelUniqueWork(workName)
            return
        }

        // Interval schedules default to 30 minutes, and any other type is treated as a single
        // daily time. A missing time, or a null next instant, returns without enqueuing or
        // cancelling, so any earlier request under workName stays in place.
        val nextTime = when (schedule.scheduleType) {
            "interval" -> MarketSchedule.nextInterval(
                Instant.now(), schedule.intervalMinutes ?: 30,
                schedule.startTime, schedule.endTime, schedule.days
            )
            else -> MarketSchedule.nextOnce(Instant.now(), schedule.time ?: return, schedule.days)
        } ?: return

        val input = createInputData(schedule, "schedule:${schedule.id}")
        val request = OneTimeWorkRequestBuilder<TradingWorker>()
            .setInitialDelay(delay(nextTime), TimeUnit.MILLISECONDS)
            .setInputData(input)
            .setConstraints(networkConstraints())
            .build()

        // REPLACE cancels any pending request under the same name, so repeated calls leave at most
        // one queued run per schedule.
        WorkManager.getInstance(context).enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request)
    }

    fun scheduleScanner(schedule: ScannerScheduleEntity) {
        val workName = "scanner:${schedule.id}"
        if (!schedule.enabled) {
            WorkManager.getInstance(context).cancelUniqueWork(workName)
            return
        }

        // Same flow as schedule, but scanners default to a 60-minute interval and use the
        // "scanner:" name prefix.
        val nextTime = when (schedule.scheduleType) {
            "interval" -> MarketSchedule.nextInterval(
                Instant.now(), schedule.intervalMinutes ?: 60,
                schedule.startTime, schedule.endTime, schedule.days
            )
            else -> MarketSchedule.nextOnce(Instant.now(), schedule.time ?: return, schedule.days)
        } ?: return

        val input = createScannerInputData(schedule, "schedule:${schedule.id}")
        val request = OneTimeWorkRequestBuilder<ScannerWorker>()
            .setInitialDelay(delay(nextTime), TimeUnit.MILLISECONDS)
            .setInputData(input)
            .setConstraints(networkConstraints())
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * No initial delay. KEEP ignores a repeat request while the previous manual run is still
     * queued or running, and the "manual-scanner:" name leaves the scheduled "scanner:" work
     * untouched.
     */
    fun runScannerNow(schedule: ScannerScheduleEntity) {
        val input = createScannerInputData(schedule, "manual")
        val request = OneTimeWorkRequestBuilder<ScannerWorker>()
            .setInputData(input)
            .setConstraints(networkConstraints())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "manual-scanner:${schedule.id}", ExistingWorkPolicy.KEEP, request
        )
    }

    fun generateListNow(schedule: ScheduleEntity) {
        // Throws IllegalArgumentException unless the schedule targets a list refreshed before each
        // run. A null scanType also throws.
        require(schedule.targetType == "list" && schedule.listPolicy == "refresh-before-run")
        // This input has no schedule_id key, unlike createScannerInputData, and the trigger is
        // "manual:list:<id>".
        val input = Data.Builder()
            .putString("account_id", schedule.accountId)
            .putString("scan_type", requireNotNull(schedule.scanType))
            .putString("parameters", schedule.parametersJson)
            .putString("trigger", "manual:list:${schedule.id}")
            .build()
        val request = OneTimeWorkRequestBuilder<ScannerWorker>()
            .setInputData(input)
            .setConstraints(networkConstraints())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "manual-list:${schedule.id}", ExistingWorkPolicy.KEEP, request
        )
    }

    /**
     * Example: a target 90 s ahead gives 90000 ms, and a target already past gives 0, so the work
     * is eligible to run at once.
     */
    private fun delay(target: Instant): Long =
        Duration.between(Instant.now(), target).toMillis()
            .coerceAtLeast(0L)

    /**
     * Work waits until some network connection is available.
     */
    private fun networkConstraints(): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    /**
     * Visible within the module so StartupScheduler can build catch-up input. Scheduled and
     * catch-up runs get the same keys and differ only in trigger.
     */
    internal fun createInputData(schedule: ScheduleEntity, trigger: String): Data {
        return Data.Builder()
            .putString("schedule_id", schedule.id)
            .putString("account_id", schedule.accountId)
            .putString("strategy_id", schedule.strategyId)
            .putString("target_type", schedule.targetType)
            .putString("symbol", schedule.symbol)
            .putString("list_id", schedule.listId)
            .putString("list_policy", schedule.listPolicy)
            .putString("scan_type", schedule.scanType)
            .putString("parameters", schedule.parametersJson)
            .putString("trigger", trigger)
            .build()
    }

    /**
     * Carries only the account, scan type, schedule id, parameters and trigger, a subset of the
     * trading keys.
     */
    internal fun createScannerInputData(schedule: ScannerScheduleEntity, trigger: String): Data {
        return Data.Builder()
            .putString("account_id", schedule.accountId)
            .putString("scan_type", schedule.scanType)
            .putString("schedule_id", schedule.id)
            .putString("parameters", schedule.parametersJson)
            .putString("trigger", trigger)
            .build()
    }
}
