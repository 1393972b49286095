/*
 * Runs one background scanner job: it checks whether the run may go ahead, records a run row,
 * builds a broker client from vault credentials, runs the generator chosen by scan type and
 * publishes the resulting list. The row is inserted as "running" before any validation, and finish
 * later rewrites it with the outcome, symbols, events and API trace. A schedule-triggered run is
 * dropped when its schedule is missing, disabled or bound to another account. Once the main try
 * block is entered, a run that carries a schedule id re-arms that schedule whether it succeeded or
 * failed.
 */
package com.solmevio.optionswheelhouse.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.solmevio.optionswheelhouse.api.AlpacaClient
import com.solmevio.optionswheelhouse.api.ApiTraceEntry
import com.solmevio.optionswheelhouse.api.OptionDataFeed
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.db.StrategyRunEntity
import com.solmevio.optionswheelhouse.licensing.LicenseManager
import com.solmevio.optionswheelhouse.security.RestoreSafetyGate
import com.solmevio.optionswheelhouse.security.VaultManager
import com.solmevio.optionswheelhouse.strategies.GeneratedListPublisher
import com.solmevio.optionswheelhouse.strategies.ListGeneratorRegistry
import com.solmevio.optionswheelhouse.strategies.ListGeneratorResult
import com.solmevio.optionswheelhouse.strategies.StrategyEvent
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Database, vault and license managers come through the constructor, so a WorkerFactory must
 * supply them; WorkManager's default creation only knows the two-argument constructor.
 */
class ScannerWorker(
    context: Context,
    params: WorkerParameters,
    private val database: AppDatabase,
    private val vaultManager: VaultManager,
    private val licenseManager: LicenseManager
) : CoroutineWorker(context, params) {

    /**
     * Keys read from inputData; a trigger beginning with "schedule:" marks a scheduled run, and a
     * missing trigger counts as "manual".
     */
    companion object {
        const val KEY_ACCOUNT_ID = "account_id"
        const val KEY_SCAN_TYPE = "scan_type"
        const val KEY_PARAMETERS = "parameters"
        const val KEY_SCHEDULE_ID = "schedule_id"
        const val KEY_TRIGGER = "trigger"
    }

    override suspend fun doWork(): Result {
        // While a restore is pending the job reports success without doing anything or re-arming,
        // so WorkManager does not retry it.
        if (RestoreSafetyGate.isPending(applicationContext)) return Result.success()
        val runId = UUID.randomUUID().toString()
        val accountId = inputData.getString(KEY_ACCOUNT_ID) ?: ""
        val scanType = inputData.getString(KEY_SCAN_TYPE) ?: ""
        val scheduleId = inputData.getString(KEY_SCHEDULE_ID)
        val trigger = inputData.getString(KEY_TRIGGER) ?: "manual"

        // Guards against stale scheduled work whose schedule was deleted, disabled or moved to
        // another account.
        if (trigger.startsWith("schedule:")) {
            val schedule = scheduleId?.let { database.scannerScheduleDao().getById(it) }
            if (schedule == null || !schedule.enabled || schedule.accountId != accountId) {
                return Result.success()
            }
        }

        // With the market closed nothing runs; only scheduled runs are re-armed here, because the
        // finally block below is never reached on this path.
        if (!MarketSchedule.isOpen(Instant.now())) {
            if (trigger.startsWith("schedule:")) {
                scheduleId?.let { id ->
                    database.scannerScheduleDao().getById(id)?.let { TradingScheduler(applicationContext).scheduleScanner(it) }
                }
            }
            return Result.success()
        }

        val account = database.accountDao().getById(accountId)
        val metadata = ListGeneratorRegistry.scannerMetadata.firstOrNull { it.id == scanType }
        // Inserting first means failures such as a missing account or license still leave a record
        // for finish to close. The label falls back from the metadata name to the scan type, then
        // to "Scanner" when the type is blank.
        database.strategyRunDao().insert(
            StrategyRunEntity(runId, accountId, account?.name ?: "Unknown account", trigger,
                "scanner:$scanType", metadata?.name ?: scanType.ifBlank { "Scanner" }, emptyList(), 0, Instant.now().toString(), status = "running")
        )
        // Declared outside try so the catch block can read its trace; it stays null when failure
        // comes before the client exists, which gives an empty trace.
        var apiClient: AlpacaClient? = null
        try {
            account ?: throw IllegalArgumentException("The scanner account no longer exists.")
            require(scanType.isNotBlank()) { "The scanner type is missing." }
            val requiredProduct = ListGeneratorRegistry.scannerMetadata.firstOrNull { it.id == scanType }?.requiredProductId ?: error("The scanner is unavailable.")
            require(licenseManager.isLicensed(requiredProduct)) { "The scanner is not licensed on this device." }
            val stored = database.vaultDao().getByAccount(accountId) ?: error("Broker credentials are unavailable for this account.")
            val credentials = vaultManager.openCredentials(VaultManager.SealedData(stored.iv, stored.tag, stored.ciphertext))
            // Missing input decodes "{}", and malformed JSON or non-string values fall back to an
            // empty map instead of failing the run.
            val parameters = runCatching {
                Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), inputData.getString(KEY_PARAMETERS) ?: "{}")
            }.getOrDefault(emptyMap())
            // Paper trading is used only when the account environment is exactly "paper"; a
            // missing key or secret is passed as an empty string.
            apiClient = AlpacaClient(credentials.key ?: "", credentials.secret ?: "", account.environment == "paper",
                File(applicationContext.filesDir, "optionable-universe"), OptionDataFeed.get(applicationContext))
            val generator = ListGeneratorRegistry.getById(scanType, apiClient)
                ?: error("Scanner '$scanType' is unavailable.")
            val result = generator.generate(accountId, parameters)
            // A generator error fails the run without publishing or moving lastRunDate, though the
            // finally block still re-arms the schedule.
            if (result.error != null) {
                finish(runId, "failed", emptyList(),
                    listOf(StrategyEvent(Instant.now().toString(), "scanner_failed", error = result.error, details = result.metadata)),
                    result.error, apiClient.traceSnapshot())
                return Result.failure()
            }
            GeneratedListPublisher(database).publish(result, Json.encodeToString(ListGeneratorResult.serializer(), result), accountId)
            finish(runId, "success", result.symbols,
                listOf(StrategyEvent(
                    Instant.now().toString(),
                    "list_generated",
                    result = "${result.symbols.size} symbols saved as ${result.name}",
                    details = result.metadata
                )),
                null, apiClient.traceSnapshot())
            // lastRunDate moves only after a successful publish.
            scheduleId?.let { id ->
                database.scannerScheduleDao().getById(id)?.let {
                    database.scannerScheduleDao().update(it.copy(lastRunDate = Instant.now().toString()))
                }
            }
            return Result.success()
        } catch (e: Exception) {
            // Cancellation is rethrown so WorkManager's stop propagates instead of being recorded
            // as a scanner failure.
            if (e is CancellationException) throw e
            finish(runId, "failed", emptyList(), listOf(StrategyEvent(Instant.now().toString(), "scanner_failed", error = e.message)), e.message ?: "Unknown scanner error", apiClient?.traceSnapshot().orEmpty())
            return Result.failure()
        } finally {
            // The schedule is re-armed whatever the outcome of the run.
            scheduleId?.let { id -> database.scannerScheduleDao().getById(id)?.let { TradingScheduler(applicationContext).scheduleScanner(it) } }
        }
    }

    /**
     * Does nothing if the run row is gone. Only the last 200 trace entries are stored, while
     * apiCallCount reports the full count: 350 calls store 200 entries with a count of "350".
     */
    private suspend fun finish(runId: String, status: String, symbols: List<String>, events: List<StrategyEvent>, error: String?, apiCalls: List<ApiTraceEntry>) {
        val dao = database.strategyRunDao()
        val run = dao.getById(runId) ?: return
        dao.update(run.copy(status = status, symbols = symbols, finishedAt = Instant.now().toString(), error = error,
            eventsJson = Json.encodeToString(ListSerializer(StrategyEvent.serializer()), events),
            apiTraceJson = Json.encodeToString(ListSerializer(ApiTraceEntry.serializer()), apiCalls.takeLast(200)),
            summaryJson = Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), mapOf(
                "eventCount" to events.size.toString(),
                "apiCallCount" to apiCalls.size.toString()))))
    }
}
