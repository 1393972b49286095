/*
 * Syncs fill and fee activity from the broker into one stored snapshot per paper account, run by
 * WorkManager either daily or on demand. For each account, doWork decrypts the vault credentials
 * and fetches activities since the saved cursor. It then merges them with the stored JSON by id
 * and writes a new snapshot; if any step fails, it stores the old snapshot with an error instead.
 * Every account is processed even when an earlier one fails.
 */
package com.solmevio.optionswheelhouse.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.solmevio.optionswheelhouse.api.AlpacaAccountActivity
import com.solmevio.optionswheelhouse.api.AlpacaClient
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.db.TradeActivitySnapshotEntity
import com.solmevio.optionswheelhouse.security.VaultManager
import com.solmevio.optionswheelhouse.ui.runs.TradeResults
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Broker-activity sync for paper accounts: fetches fill and fee activities for each paper account,
 * merges them into the stored snapshot and records an error message when an account fails.
 */
class TradeResultsSyncWorker(
    context: Context,
    params: WorkerParameters,
    private val database: AppDatabase,
    private val vaultManager: VaultManager,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val snapshots = database.tradeActivitySnapshotDao()
        val accounts = database.accountDao().getAll().filter { it.environment == "paper" }
        var anyFailed = false
        accounts.forEach { account ->
            val previous = snapshots.getByAccount(account.id) ?: TradeActivitySnapshotEntity(account.id)
            try {
                // A missing vault row makes requireNotNull throw IllegalArgumentException, which
                // the catch records as a failed sync for this account only.
                val encrypted = requireNotNull(database.vaultDao().getByAccount(account.id))
                val credentials = vaultManager.openCredentials(
                    VaultManager.SealedData(encrypted.iv, encrypted.tag, encrypted.ciphertext))
                val client = AlpacaClient(credentials.key ?: "", credentials.secret ?: "", true)
                // The time is taken before the requests and saved as the next cursor, so activity
                // arriving during the fetch is requested again next run; merging by id drops those
                // duplicates.
                val requestedAt = Instant.now().toString()
                // With no saved cursor, the first sync asks for everything since the start of
                // 2000.
                val cursor = previous.activityCursorAt ?: "2000-01-01T00:00:00Z"
                val fills = mergeActivities(previous.fillsJson, client.getAccountActivities("FILL", cursor))
                val fees = mergeActivities(previous.feesJson, client.getAccountActivities("FEE", cursor))
                // This runs before the insert, so if it throws, the fetched activities are not
                // stored and the previous snapshot gets the error.
                TradeResults.calculate(account.id, account.name, fills, fees)
                snapshots.insert(TradeActivitySnapshotEntity(
                    accountId = account.id,
                    activityCursorAt = requestedAt,
                    lastError = null,
                    fillsJson = Json.encodeToString(ListSerializer(AlpacaAccountActivity.serializer()), fills),
                    feesJson = Json.encodeToString(ListSerializer(AlpacaAccountActivity.serializer()), fees),
                    syncedAt = requestedAt,
                ))
            } catch (e: Exception) {
                // A stopped worker is not recorded as a failed sync.
                if (e is CancellationException) throw e
                anyFailed = true
                val message = e.message ?: ""
                // Budget-exhaustion messages are stored as they are; any other error is reduced to
                // its exception class name.
                val budget = message.startsWith("Alpaca request budget is exhausted")
                val error = if (budget) message else "Broker activity sync failed (${e.javaClass.simpleName})."
                // Keeps the previous cursor, activities and syncedAt, so the next run
                // refetches from the same point.
                snapshots.insert(previous.copy(lastError = error))
            }
        }
        // One failed account fails the whole run, even though the other accounts' snapshots were
        // saved.
        return if (anyFailed) Result.failure() else Result.success()
    }

    companion object {
        /**
         * Both requests share this constraint, so neither runs until a network connection is
         * available.
         */
        private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Combines saved and recent activities; a later entry replaces an earlier one with the same id. */
        internal fun mergeActivities(
            savedJson: String,
            recent: List<AlpacaAccountActivity>,
        ): List<AlpacaAccountActivity> {
            val saved = Json.decodeFromString(ListSerializer(AlpacaAccountActivity.serializer()), savedJson)
            // associateBy keeps each id's first position but its last value: saved [a1, b1] plus
            // recent [b2, c] gives [a1, b2, c]. A malformed savedJson throws, which doWork records
            // as a failed sync.
            return (saved + recent).associateBy { it.id }.values.toList()
        }

        fun schedule(context: Context) {
            // KEEP leaves an already enqueued periodic request in place, so repeated calls do not
            // reset the 24-hour schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "trade-results-sync",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<TradeResultsSyncWorker>(24, TimeUnit.HOURS)
                    .setConstraints(network).build(),
            )
        }

        fun syncNow(context: Context) {
            // A separate unique name lets a manual sync be enqueued alongside the periodic one;
            // while a manual sync is pending or running, further calls are ignored.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "trade-results-sync-now",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<TradeResultsSyncWorker>().setConstraints(network).build(),
            )
        }
    }
}
