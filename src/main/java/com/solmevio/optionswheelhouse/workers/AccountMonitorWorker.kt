/*
 * Runs one account-monitor pass per WorkManager job and enqueues the next one when done. doWork
 * visits every account. For each one, monitorAccount reads positions, open orders and fills from
 * the broker, rebuilds strategy entries from proposal runs' order_submitted events, and groups
 * positions under those entries. monitorGroup either waits on a working order or hands the
 * positions, a stored profit peak and the event history to the entry's strategy. Results are
 * stored as monitor passes, positions without an owning entry are recorded as findings, and filled
 * orders missing from the premium ledger are booked.
 */
package com.solmevio.optionswheelhouse.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.solmevio.optionswheelhouse.api.AlpacaClient
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.db.MonitorPassEntity
import com.solmevio.optionswheelhouse.db.PositionMonitorStateEntity
import com.solmevio.optionswheelhouse.security.RestoreSafetyGate
import com.solmevio.optionswheelhouse.security.VaultManager
import com.solmevio.optionswheelhouse.strategies.BrokerOpenOrder
import com.solmevio.optionswheelhouse.strategies.OptionUtils
import com.solmevio.optionswheelhouse.strategies.StrategyEvent
import com.solmevio.optionswheelhouse.strategies.StrategyFactory
import com.solmevio.optionswheelhouse.strategies.StrategyLeg
import com.solmevio.optionswheelhouse.strategies.StrategyRegistry
import com.solmevio.optionswheelhouse.strategies.StrategyResult
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Monitors the positions each strategy entry owns and lets its strategy exit them. Not licence
 * gated: exits of positions already opened must keep working.
 */
class AccountMonitorWorker(
    context: Context,
    params: WorkerParameters,
    private val database: AppDatabase,
    private val vaultManager: VaultManager,
) : CoroutineWorker(context, params) {

    /**
     * The finally block re-arms the chain on every exit: an early return, a normal finish or a
     * thrown exception.
     */
    override suspend fun doWork(): Result {
        try {
            // Outside the window, or while a restore awaits review, the pass only re-arms.
            if (!AccountMonitorWindow.contains(Instant.now()) || RestoreSafetyGate.isPending(applicationContext)) {
                return Result.success()
            }
            for (account in database.accountDao().getAll()) {
                // Captured before the client opens, so a failed account pass records when the
                // attempt began.
                val startedAt = Instant.now().toString()
                try {
                    // Accounts without credentials are skipped.
                    val client = TradingWorker.openClient(applicationContext, database, vaultManager, account) ?: continue
                    monitorAccount(account, client)
                } catch (e: Exception) {
                    // This rethrows coroutine cancellation, such as WorkManager stopping the
                    // worker, instead of recording it as a failed account. Other exceptions are
                    // recorded and the loop moves on to the next account.
                    if (e is CancellationException) throw e
                    recordAccountPass(account, startedAt, "failed", e.message ?: "Account monitor failed.",
                        listOf(StrategyEvent(Instant.now().toString(), "error", status = "failed", error = e.message)))
                }
            }
            // Runs once, after every account has been visited.
            database.monitorPassDao().retainLatestFiveThousand()
            return Result.success()
        } finally {
            // Each pass arms the next slot; REPLACE ends this pass's own unique work once it is done.
            schedule(applicationContext, ExistingWorkPolicy.REPLACE)
        }
    }

    /**
     * The broker is read once per account, and the same positions, orders and fills serve every
     * group, the unowned check and booking. Because the run list is sorted newest first,
     * PositionAttribution.resolve receives the entries in that order.
     */
    private suspend fun monitorAccount(account: AccountEntity, client: AlpacaClient) {
        val startedAt = Instant.now().toString()
        val positions = client.getPositions()
        val openOrders = client.getOpenOrders()
        val fills = client.getAccountActivities("FILL")
        val cycles = WheelMonitorSafety.openCycles(fills)
        // Newest runs first, so a newer entry claims shared legs before an older one.
        val runs = StrategyRegistry.strategies
            .flatMap { database.strategyRunDao().getProposalRunsForStrategy(account.id, it.id) }
            .sortedByDescending { it.startedAt }
        // Each run's events are decoded once here and reused for entries, competing orders,
        // history and booking.
        val runEvents = runs.associate { it.id to decodeEvents(it.eventsJson) }
        // Only order_submitted events with a non-blank result become entries. The result is used
        // as the entry's order id, so an event with no order id never takes ownership of a
        // position.
        val entries = runs.flatMap { run ->
            runEvents.getValue(run.id).filter { it.event == "order_submitted" && !it.result.isNullOrBlank() }.mapNotNull { event ->
                val proposal = event.proposal ?: return@mapNotNull null
                // A single-leg proposal without legs is its own leg, one unit per contract or share.
                val legs = proposal.legs ?: listOf(StrategyLeg(proposal.symbol, "1", proposal.side, "${proposal.side}_to_open"))
                PositionAttribution.Entry(run.id, event.result ?: return@mapNotNull null, run.strategyId, run.parametersJson, legs)
            }
        }
        // Each resulting group pairs one entry with the positions assigned to it; the leftovers
        // are handled as unowned positions below.
        val groups = PositionAttribution.resolve(positions, cycles, entries)
        for (group in groups) {
            // The group's entry carries the runId of the run it was built from, and this finds
            // that run again.
            val run = runs.first { it.id == group.entry.runId }
            // Orders submitted by later runs on any of these legs compete with this entry's exit.
            val competing = runs.filter { it.startedAt > run.startedAt }.flatMap { runEvents.getValue(it.id) }
            // The pass is labelled by the first leg. For an option symbol that parses, the label
            // is the underlying; otherwise the leg symbol is used as is.
            val symbol = group.entry.legs.first().symbol.let { OptionUtils.parseOptionSymbol(it)?.underlying ?: it }
            val passStartedAt = Instant.now().toString()
            // A failure in one group becomes a failed result stored as its own pass, so the other
            // groups in this account still run.
            val result = try {
                AccountTradingGate.withAccount(account.id) {
                    monitorGroup(account, client, group, runEvents.getValue(run.id), competing, openOrders, symbol)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                StrategyResult("failed", listOf(StrategyEvent(Instant.now().toString(), "error", symbol, "failed", error = e.message)), e.message)
            }
            database.monitorPassDao().insert(MonitorPassEntity(UUID.randomUUID().toString(), run.id, account.id, account.name,
                run.strategyId, run.strategyName, symbol, passStartedAt, Instant.now().toString(), result.status, result.error,
                Json.encodeToString(ListSerializer(StrategyEvent.serializer()), result.events)))
            // Orders in this pass's events that are filled are booked right away. Later fills are
            // caught by the unbooked check below.
            TradingWorker.bookFilledOrders(database, client, account.id, result.events)
        }

        // Positions no entry owns are assessed, recorded and never traded.
        val owned = groups.flatMap { group -> group.positions.map { it.symbol } }.toSet()
        // A position is owned if any group lists its symbol, so an unowned position is one no
        // group claimed.
        val unowned = positions.filter { it.symbol !in owned }
        if (unowned.isNotEmpty()) {
            val schedules = database.scheduleDao().getAll()
            val lists = database.symbolListDao().getAll().associateBy { it.id }
            recordAccountPass(account, startedAt, "success", null, unowned.map { position ->
                val coverage = AccountMonitorCoverage.assess(account.id, position.symbol, schedules, lists, openOrders)
                StrategyEvent(Instant.now().toString(), "monitor_pass", position.symbol,
                    if (coverage.needsAttention) "attention" else "covered",
                    "No strategy entry owns this position; it is not traded.",
                    details = mapOf(
                        "targetingSchedules" to coverage.targetingSchedules.toString(),
                        "overlappingOrders" to coverage.overlappingOrders.toString()))
            })
        }

        // Entries and exits that filled after their run or pass are booked once their fills show.
        val booked = database.premiumLedgerDao().getByAccount(account.id).map { it.orderId }.toSet()
        // These are fill order ids that are not yet in the ledger. For example, fills for orders
        // A, B and C with A already booked leave {B, C}.
        val unbooked = fills.mapNotNull { it.orderId }.toSet() - booked
        if (unbooked.isNotEmpty()) {
            // The raw text is checked for "exit_order_submitted" before decoding, so only passes
            // that may hold exits are decoded.
            val exits = database.monitorPassDao().getAll()
                .filter { it.accountId == account.id && "exit_order_submitted" in it.eventsJson }
                .flatMap { decodeEvents(it.eventsJson) }
            // Booking gets every run's events plus the exit events, limited to the unbooked order
            // ids.
            TradingWorker.bookFilledOrders(database, client, account.id, runEvents.values.flatten() + exits, unbooked)
        }
    }

    /**
     * Lets the entry's strategy monitor its positions, unless an order on them is already working.
     * The history is the entry run's events followed by its earlier passes, oldest first.
     */
    private suspend fun monitorGroup(
        account: AccountEntity,
        client: AlpacaClient,
        group: PositionAttribution.OwnedGroup,
        entryEvents: List<StrategyEvent>,
        competing: List<StrategyEvent>,
        openOrders: List<BrokerOpenOrder>,
        symbol: String,
    ): StrategyResult {
        // Returns a "success" result with a monitor_waiting event when an order is already
        // working. That keeps a waiting pass from being recorded as a failure.
        val entry = group.entry
        val legSymbols = entry.legs.map { it.symbol }.toSet()
        // The position waits if any leg symbol has an open broker order, or if a later run
        // submitted an order on that leg.
        if (WheelMonitorSafety.hasOpenOrder(legSymbols, openOrders) || legSymbols.any { WheelMonitorSafety.competingEntry(competing, it) }) {
            return StrategyResult("success", listOf(StrategyEvent(Instant.now().toString(), "monitor_waiting", symbol,
                result = "An order on this position is already working.")))
        }
        // An unknown strategy id throws through error(). monitorAccount catches it and records a
        // failed pass for this group.
        val strategy = StrategyFactory.create(entry.strategyId, client, account.requireApproval, account.maxContracts, account.environment == "paper")
            ?: error("Strategy '${entry.strategyId}' is unavailable.")
        // asReversed returns a reversed view of the DAO's list, which puts the earlier passes
        // after the entry events in the oldest-first order the history needs.
        val history = entryEvents + database.monitorPassDao().getRecentForRun(entry.runId).asReversed()
            .flatMap { decodeEvents(it.eventsJson) }
        // The trailing high-water mark of the group's profit percent persists across passes.
        val stateId = "${account.id}:${entry.orderId}"
        val basis = group.positions.sumOf { abs(it.costBasis) }
        // Cost basis is summed as absolute values, so short legs add to it. For example, bases
        // -500 and 300 give 800, and P/L 40 and -20 give 20, so the profit is 2.5 percent. A zero
        // basis gives 0 instead of dividing by zero.
        val profitPercent = if (basis > 0) group.positions.sumOf { it.unrealizedPl } / basis * 100.0 else 0.0
        // The peak only rises. A stored 4.0 against a current 2.5 keeps 4.0, and with no stored
        // state the current value becomes the peak.
        val peak = maxOf(database.positionMonitorStateDao().getById(stateId)?.highProfitPercent ?: profitPercent, profitPercent)
        database.positionMonitorStateDao().insert(PositionMonitorStateEntity(stateId, account.id, entry.orderId, peak, Instant.now().toString()))
        // The peak is added after the decoded parameters, so it overrides any stored value under
        // the same key.
        val parameters = TradingWorker.decodeParameters(entry.parametersJson) + ("monitor_peak_profit_percent" to peak.toString())
        return strategy.monitor(account.id, group.positions, parameters, history)
    }

    /** Records an account-level pass, for findings and failures that belong to no entry run. */
    private suspend fun recordAccountPass(account: AccountEntity, startedAt: String, status: String, error: String?, events: List<StrategyEvent>) {
        // The run id "account-monitor:<accountId>" and the strategy id "account-monitor" mark
        // these rows as account-level rather than tied to an entry run, and they carry no symbol.
        database.monitorPassDao().insert(MonitorPassEntity(UUID.randomUUID().toString(), "$WORK_NAME:${account.id}", account.id,
            account.name, WORK_NAME, "Account monitor", null, startedAt, Instant.now().toString(), status, error,
            Json.encodeToString(ListSerializer(StrategyEvent.serializer()), events)))
    }

    /** A run or pass whose events fail to decode contributes no events. */
    private fun decodeEvents(json: String): List<StrategyEvent> =
        runCatching { Json.decodeFromString(ListSerializer(StrategyEvent.serializer()), json) }.getOrDefault(emptyList())

    companion object {
        private const val WORK_NAME = "account-monitor"

        /**
         * Enqueues one pass at the next monitor slot. Periodic work cannot run every 30 seconds, so
         * each pass arms the next. KEEP leaves a pending or running pass in place.
         */
        fun schedule(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
            val now = Instant.now()
            // The delay is the time until the next window slot, clamped at zero, so a slot already
            // past runs at once. For example, now 10:00:00 with next 10:00:30 gives 30000 ms. The
            // work also waits for a network connection.
            val request = OneTimeWorkRequestBuilder<AccountMonitorWorker>()
                .setInitialDelay(Duration.between(now, AccountMonitorWindow.next(now)).toMillis().coerceAtLeast(0L), TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // Unique work under one name means only one pass is queued. The default KEEP leaves an
            // existing pass alone, while doWork's REPLACE swaps in the next slot.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request)
        }
    }
}
