/*
 * Refreshes the license activation in the background every six hours while a network is connected.
 * doWork maps a failed refresh result to a retry with exponential backoff starting at 15 minutes,
 * and a thrown exception to failure; schedule enqueues it once under a fixed unique name.
 */
package com.solmevio.optionswheelhouse.workers

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.solmevio.optionswheelhouse.OptionsWheelhouseApp

import java.util.concurrent.TimeUnit

class ActivationRefreshWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        // Assumes the application class is OptionsWheelhouseApp; any other Context type throws
        // ClassCastException outside the try.
        val app = applicationContext as OptionsWheelhouseApp
        return try {
            app.licenseManager.refreshActivation().fold(
                onSuccess = { Result.success() },
                onFailure = { Result.retry() },
            )
        } catch (_: Exception) {
            Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "ActivationRefreshWorker"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<ActivationRefreshWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request
            )
        }
    }
}
