/*
 * Runs one strategy scan as a WorkManager job. doWork reads the schedule, account, strategy and
 * target from input data, and stops on a pending restore, an invalid schedule or a closed market.
 * It then writes a "running" run row before any further check. Inside the try it checks the
 * licence and daily credits, opens a broker client through openClient, and resolves symbols from a
 * single symbol, a freshly scanned list or a saved list. It runs the strategy and books fills
 * through bookFilledOrders. Every path after the row insert ends in finish, which rewrites that
 * row, and the finally block stamps and re-arms the schedule.
 */
package com.solmevio.optionswheelhouse.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.solmevio.optionswheelhouse.api.AlpacaClient
import com.solmevio.optionswheelhouse.api.ApiTraceEntry
import com.solmevio.optionswheelhouse.api.OptionDataFeed
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.db.StrategyRunEntity
import com.solmevio.optionswheelhouse.licensing.LicenseManager
import com.solmevio.optionswheelhouse.security.RestoreSafetyGate
import com.solmevio.optionswheelhouse.security.VaultManager
import com.solmevio.optionswheelhouse.strategies.BrokerClient
import com.solmevio.optionswheelhouse.strategies.GeneratedListPublisher
import com.solmevio.optionswheelhouse.strategies.ListGeneratorRegistry
import com.solmevio.optionswheelhouse.strategies.ListGeneratorResult
import com.solmevio.optionswheelhouse.strategies.OrderReconciler
import com.solmevio.optionswheelhouse.strategies.StrategyEvent
import com.solmevio.optionswheelhouse.strategies.StrategyFactory
import com.solmevio.optionswheelhouse.strategies.StrategyRegistry
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Dependencies come through the constructor, so the app's WorkerFactory must build this worker;
 * the default reflective factory only supplies Context and WorkerParameters.
 */
class TradingWorker(
    context: Context,
    params: WorkerParameters,
    private val database: AppDatabase,
    private val vaultManager: VaultManager,
    private val licenseManager: LicenseManager
) : CoroutineWorker(context, params) {

    /**
     * Input-data keys that code enqueuing this worker must use; doWork reads each value by these
     * exact names.
     */
    companion object {
        const val KEY_SCHEDULE_ID = "schedule_id"
        const val KEY_ACCOUNT_ID = "account_id"
        const val KEY_STRATEGY_ID = "strategy_id"
        const val KEY_TARGET_TYPE = "target_type"
        const val KEY_SYMBOL = "symbol"
        const val KEY_LIST_ID = "list_id"
        const val KEY_LIST_POLICY = "list_policy"
        const val KEY_SCAN_TYPE = "scan_type"
        const val KEY_PARAMETERS = "parameters"
        /**
         * Trigger values beginning with "schedule:" get schedule validation and re-arming; a
         * missing trigger counts as "manual", and the text before the first colon is stored as
         * lastRunKind.
         */
        const val KEY_TRIGGER = "trigger"

        /** Every strategy run costs one credit, so the 13 base daily credits are 13 half-hour runs. */
        const val CREDIT_COST = 1

        /**
         * Shared by decodeParameters, the run row's parametersJson and finish's summaryJson, so
         * all three hold a flat string-to-string map.
         */
        private val parameterSerializer = MapSerializer(String.serializer(), String.serializer())

        /** Missing or malformed parameters fall back to an empty map instead of failing the run. */
        internal fun decodeParameters(json: String?): Map<String, String> =
            runCatching { Json.decodeFromString(parameterSerializer, json ?: "{}") }.getOrDefault(emptyMap())

        /**
         * Opens the account's sealed credentials, or returns null when the vault holds none. Orders
         * are refused while a restore waits for review.
         */
        internal suspend fun openClient(context: Context, database: AppDatabase, vaultManager: VaultManager, account: AccountEntity): AlpacaClient? {
            // No vault row gives null, which doWork turns into a "credentials unavailable"
            // failure.
            val stored = database.vaultDao().getByAccount(account.id) ?: return null
            // Any exception from openCredentials propagates, so only a missing vault row yields
            // null. The trailing lambda builds the order gate and reads the restore gate afresh
            // each time it is invoked.
            val credentials = vaultManager.openCredentials(VaultManager.SealedData(stored.iv, stored.tag, stored.ciphertext))
            // Only an environment of exactly "paper" selects paper trading.
            return AlpacaClient(credentials.key ?: "", credentials.secret ?: "", account.environment == "paper",
                File(context.filesDir, "optionable-universe"), OptionDataFeed.get(context)) { !RestoreSafetyGate.isPending(context) }
        }

        /**
         * Books each filled order named by an entry or exit event into the premium ledger. Orders
         * already booked are skipped without a broker call; when orderIds is given, only those are
         * read.
         */
        internal suspend fun bookFilledOrders(database: AppDatabase, client: BrokerClient, accountId: String, events: List<StrategyEvent>, orderIds: Set<String>? = null) {
            // The ledger is checked per order, so running this again over the same events books
            // nothing twice.
            val ledger = database.premiumLedgerDao()
            // Only submitted entry and exit events with an order id and a proposal qualify;
            // distinctBy keeps the first event per order id, so an order named twice costs one
            // broker read.
            events.filter { it.event in setOf("order_submitted", "exit_order_submitted") && !it.result.isNullOrBlank() && it.proposal != null }
                .filter { orderIds == null || it.result in orderIds }
                .distinctBy { it.result }
                .forEach { event ->
                    val proposal = event.proposal ?: return@forEach
                    val orderId = event.result ?: return@forEach
                    if (ledger.exists(orderId)) return@forEach
                    // The broker order is read whatever its status, and that status goes to
                    // OrderReconciler along with the fill fields.
                    val order = client.getOrder(orderId)
                    // A debit entry opens a long position and a debit exit buys back a short one.
                    val debit = proposal.side in setOf("buy", "debit")
                    // Example: an exit event whose proposal side is "sell" gives close_long; an
                    // entry with side "credit" gives open_short.
                    val kind = if (event.event == "exit_order_submitted") if (debit) "close_short" else "close_long"
                        else if (debit) "open_long" else "open_short"
                    // A blank broker symbol falls back to the proposal's symbol.
                    OrderReconciler(ledger).applyOrderUpdate(accountId, proposal.id, kind, OrderReconciler.OrderUpdate(
                        order.id, order.status, order.filledAvgPrice, order.filledQty, order.symbol.ifBlank { proposal.symbol }, order.filledAt))
                }
        }
    }

    /**
     * Returns Result.failure only when the run ends as "failed"; partial runs return success.
     */
    override suspend fun doWork(): Result {
        // While a restore is pending the run is skipped with success, so nothing is retried,
        // recorded or traded.
        if (RestoreSafetyGate.isPending(applicationContext)) return Result.success()
        // A fresh id each time doWork runs; it keys the run row that finish later rewrites.
        val runId = UUID.randomUUID().toString()
        // A missing account id reaches the account lookup as an empty string instead of throwing
        // here.
        val accountId = inputData.getString(KEY_ACCOUNT_ID) ?: ""
        val strategyId = inputData.getString(KEY_STRATEGY_ID) ?: ""
        val scheduleId = inputData.getString(KEY_SCHEDULE_ID)
        val trigger = inputData.getString(KEY_TRIGGER) ?: "manual"
        val scheduleDao = database.scheduleDao()

        // A schedule that was deleted, disabled or moved to another account ends quietly with
        // success and is not re-armed.
        if (trigger.startsWith("schedule:")) {
            val schedule = scheduleId?.let { scheduleDao.getById(it) }
            if (schedule == null || !schedule.enabled || schedule.accountId != accountId) return Result.success()
        }

        // Outside market hours nothing is recorded; scheduled runs are re-armed and others dropped.
        if (!MarketSchedule.isOpen(Instant.now())) {
            if (trigger.startsWith("schedule:")) {
                // Only scheduled runs are re-armed here, because this return comes before the try
                // whose finally block re-arms schedules.
                scheduleId?.let { scheduleDao.getById(it) }?.let { TradingScheduler(applicationContext).schedule(it) }
            }
            return Result.success()
        }

        val account = database.accountDao().getById(accountId)
        // The display name falls back to the id, and to "Strategy" when the id is blank.
        val strategyName = StrategyRegistry.getById(strategyId)?.name ?: strategyId.ifBlank { "Strategy" }
        val parameters = decodeParameters(inputData.getString(KEY_PARAMETERS))
        // The run row is written before any validation, so a missing account, licence, credit or
        // credential still leaves a "failed" run for the user to see.
        database.strategyRunDao().insert(
            StrategyRunEntity(runId, accountId, account?.name ?: "Unknown account", trigger, strategyId, strategyName,
                emptyList(), 0, Instant.now().toString(), status = "running",
                parametersJson = Json.encodeToString(parameterSerializer, parameters))
        )
        // Declared outside the try so the catch can record what was reached before a failure:
        // creditCost stays 0 until the credit check passes, and apiClient stays null until
        // credentials open.
        var creditCost = 0
        var symbols = emptyList<String>()
        val events = mutableListOf<StrategyEvent>()
        var apiClient: AlpacaClient? = null
        try {
            account ?: throw IllegalArgumentException("The strategy account no longer exists.")
            val requiredProduct = StrategyRegistry.getById(strategyId)?.requiredProductId ?: error("Strategy '$strategyId' is unavailable.")
            require(licenseManager.isLicensed(requiredProduct)) { "The strategy is not licensed on this device." }
            // Credits count per New York day across every run on this device; a null limit is
            // unlimited.
            val today = LocalDate.now(MarketSchedule.zone)
            // This run's own row was inserted with creditCost 0, so it adds nothing to used; rows
            // whose startedAt fails to parse are left out of the count.
            val used = database.strategyRunDao().getAll().filter {
                runCatching { Instant.parse(it.startedAt).atZone(MarketSchedule.zone).toLocalDate() == today }.getOrDefault(false)
            }.sumOf { it.creditCost }
            // Example: with a limit of 13 and 12 credits used today, 12 + 1 <= 13 passes; the next
            // run fails the check and records a cost of 0.
            licenseManager.getEntitlements().dailyCredits?.let { limit ->
                require(used + CREDIT_COST <= limit) { "All $limit daily run credits are used for today." }
            }
            // Set only after the check passes, so any later failure still records the credit as
            // spent.
            creditCost = CREDIT_COST
            val client = openClient(applicationContext, database, vaultManager, account)
                ?: error("Broker credentials are unavailable for this account.")
            apiClient = client
            // A non-list target gives its one non-blank symbol or an empty list.
            // refresh-before-run scans and publishes a new list. Otherwise the saved list must
            // exist and be available to this account.
            symbols = when {
                inputData.getString(KEY_TARGET_TYPE) != "list" ->
                    listOfNotNull(inputData.getString(KEY_SYMBOL)?.takeIf(String::isNotBlank))
                inputData.getString(KEY_LIST_POLICY) == "refresh-before-run" -> {
                    // The list's scanner keeps its own licence gate.
                    val scanType = inputData.getString(KEY_SCAN_TYPE) ?: ""
                    val scanProduct = ListGeneratorRegistry.scannerMetadata.firstOrNull { it.id == scanType }?.requiredProductId
                        ?: error("The scanner is unavailable.")
                    require(licenseManager.isLicensed(scanProduct)) { "The scanner is not licensed on this device." }
                    val result = ListGeneratorRegistry.getById(scanType, client)?.generate(accountId, parameters)
                        ?: error("Scanner '$scanType' is unavailable.")
                    // A scanner that reports an error fails the whole run with that message.
                    result.error?.let { error(it) }
                    val list = GeneratedListPublisher(database).publish(result, Json.encodeToString(ListGeneratorResult.serializer(), result), accountId)
                    // This event is added before the strategy's events are appended, so the stored
                    // log shows the scan first.
                    events += StrategyEvent(Instant.now().toString(), "list_generated",
                        result = "${list.symbols.size} symbols saved as ${list.name}", details = result.metadata)
                    list.symbols
                }
                else -> inputData.getString(KEY_LIST_ID)?.let { database.symbolListDao().getById(it) }
                    ?.takeIf { it.isAvailableTo(accountId) }?.symbols ?: error("The saved list is unavailable to this account.")
            }
            // An empty symbol set, including a blank or missing KEY_SYMBOL, fails before the
            // strategy is created.
            require(symbols.isNotEmpty()) { "The schedule has no symbols to run." }
            // The account's approval flag, contract cap and paper environment are passed into the
            // strategy.
            val strategy = StrategyFactory.create(strategyId, client, account.requireApproval, account.maxContracts, account.environment == "paper")
                ?: error("Strategy '$strategyId' is unavailable.")
            val result = AccountTradingGate.withAccount(accountId) { strategy.scan(accountId, symbols, parameters) }
            events += result.events
            // A booking failure keeps the submitted orders' events and marks the run partial; the
            // account monitor books the fills later.
            val bookingError = try {
                bookFilledOrders(database, client, accountId, result.events)
                null
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                e.message ?: "Filled orders could not be booked."
            }
            // Net premium sums only entry orders; exit orders are booked above but not counted
            // here.
            val orderIds = result.events.filter { it.event == "order_submitted" }.mapNotNull { it.result }.toSet()
            // Null means no ledger rows matched, which stays distinct from premiums that sum to
            // zero.
            val netPremium = database.premiumLedgerDao().getByAccount(accountId).filter { it.orderId in orderIds }
                .takeIf { it.isNotEmpty() }?.sumOf { it.amount }
            // Example: a successful scan whose booking threw gives "partial"; a failed scan stays
            // "failed" even if booking also failed.
            val status = when {
                result.status == "failed" -> "failed"
                result.status == "partial" || result.error != null || bookingError != null -> "partial"
                else -> "success"
            }
            // The scan's own error takes precedence over the booking error when both exist.
            finish(runId, status, symbols, creditCost, events, result.error ?: bookingError, netPremium, client.traceSnapshot())
            return if (status == "failed") Result.failure() else Result.success()
        } catch (e: Exception) {
            // Cancellation is rethrown so a stopped worker is not recorded as a failed run.
            if (e is CancellationException) throw e
            // The appended error event makes the stored log end with the failure. apiClient is
            // null when the failure came before credentials opened, which leaves an empty trace.
            finish(runId, "failed", symbols, creditCost, events + StrategyEvent(Instant.now().toString(), "error", status = "failed", error = e.message),
                e.message ?: "Unknown strategy error", null, apiClient?.traceSnapshot().orEmpty())
            return Result.failure()
        } finally {
            // The slot is marked as run and the schedule re-armed whatever the outcome.
            scheduleId?.let { scheduleDao.getById(it) }?.let { schedule ->
                val now = ZonedDateTime.now(MarketSchedule.zone)
                // Example: a run finishing at 10:30:47 New York time stores slot "10:30". Trigger
                // "schedule:x" stores kind "schedule", and "manual" stays "manual".
                val updated = schedule.copy(lastRunDate = now.toLocalDate().toString(),
                    lastRunSlot = now.toLocalTime().truncatedTo(ChronoUnit.MINUTES).toString(), lastRunKind = trigger.substringBefore(':'))
                scheduleDao.update(updated)
                // Re-arming uses the updated copy, so the scheduler sees this run's date and slot.
                TradingScheduler(applicationContext).schedule(updated)
            }
        }
    }

    /**
     * Returns without writing if the run row is gone. Only the last 200 trace entries are stored,
     * while apiCallCount keeps the full total.
     */
    private suspend fun finish(runId: String, status: String, symbols: List<String>, creditCost: Int, events: List<StrategyEvent>,
                               error: String?, netPremium: Double?, apiCalls: List<ApiTraceEntry>) {
        val dao = database.strategyRunDao()
        val run = dao.getById(runId) ?: return
        // Example: with 350 API calls, apiTraceJson holds calls 151 to 350 and apiCallCount is
        // "350".
        dao.update(run.copy(status = status, symbols = symbols, creditCost = creditCost, finishedAt = Instant.now().toString(),
            error = error, netPremium = netPremium,
            eventsJson = Json.encodeToString(ListSerializer(StrategyEvent.serializer()), events),
            apiTraceJson = Json.encodeToString(ListSerializer(ApiTraceEntry.serializer()), apiCalls.takeLast(200)),
            summaryJson = Json.encodeToString(parameterSerializer, mapOf(
                "eventCount" to events.size.toString(),
                "apiCallCount" to apiCalls.size.toString()))))
    }
}
