/*
 * Runs GeneratedListPublisher maintenance roughly once a day as unique periodic work with no
 * constraints. Success completes the run, any other failure asks WorkManager to retry, and
 * cancellation is rethrown so the coroutine stops rather than reporting a result.
 */
package com.solmevio.optionswheelhouse.workers

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.strategies.GeneratedListPublisher

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class ListMaintenanceWorker(
    context: Context,
    params: WorkerParameters,
    private val database: AppDatabase
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = runCatching {
        GeneratedListPublisher(database).maintain()
    }.fold(
        onSuccess = { Result.success() },
        onFailure = { error -> if (error is CancellationException) throw error else Result.retry() }
    )

    companion object {
        private const val UNIQUE_NAME = "generated-list-maintenance"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<ListMaintenanceWorker>(24, TimeUnit.HOURS)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
