/*
 * WorkManager calls this factory to build each worker from the class name it stored when the work
 * was enqueued. The name is matched against the known worker classes, and each worker gets the
 * context and parameters plus whichever shared dependencies its constructor takes. An unknown name
 * returns null, which lets WorkManager fall back to its default reflective creation.
 */
package com.solmevio.optionswheelhouse

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.licensing.LicenseManager
import com.solmevio.optionswheelhouse.security.VaultManager
import com.solmevio.optionswheelhouse.workers.AccountMonitorWorker
import com.solmevio.optionswheelhouse.workers.ActivationRefreshWorker
import com.solmevio.optionswheelhouse.workers.ListMaintenanceWorker
import com.solmevio.optionswheelhouse.workers.ScannerWorker
import com.solmevio.optionswheelhouse.workers.TradeResultsSyncWorker
import com.solmevio.optionswheelhouse.workers.TradingWorker

/**
 * The database, vault and license instances are held for the factory's lifetime, and every worker
 * built here shares them.
 */
class AppWorkerFactory(
    private val database: AppDatabase,
    private val vaultManager: VaultManager,
    private val licenseManager: LicenseManager
) : WorkerFactory() {

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        // Keys are fully qualified class names, so renaming or moving a worker class changes its
        // key, and work queued under the old name reaches the else branch.
        return when (workerClassName) {
            TradingWorker::class.java.name -> TradingWorker(
                appContext,
                workerParameters,
                database,
                vaultManager,
                licenseManager
            )

            ScannerWorker::class.java.name -> ScannerWorker(
                appContext,
                workerParameters,
                database,
                vaultManager,
                licenseManager
            )

            // This worker receives only the context and parameters, none of the shared
            // dependencies.
            ActivationRefreshWorker::class.java.name -> ActivationRefreshWorker(
                appContext,
                workerParameters
            )

            ListMaintenanceWorker::class.java.name -> ListMaintenanceWorker(
                appContext,
                workerParameters,
                database
            )

            TradeResultsSyncWorker::class.java.name -> TradeResultsSyncWorker(
                appContext,
                workerParameters,
                database,
                vaultManager
            )

            AccountMonitorWorker::class.java.name -> AccountMonitorWorker(
                appContext,
                workerParameters,
                database,
                vaultManager
            )

            else -> null
        }
    }
}
