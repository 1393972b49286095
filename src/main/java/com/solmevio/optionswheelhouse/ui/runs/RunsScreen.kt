/*
 * Shows three tabs over what the app database has stored: strategy runs with an expandable trade
 * story, monitor passes with their events, and realized trade results per account. RunsScreen
 * collects the run, pass, snapshot and account tables as flows. For each activity snapshot it
 * decodes the fills and fees JSON and passes them, with every run, to TradeResults.calculate. A
 * failure there is caught into an error string on that account's results, so one bad snapshot
 * leaves the other accounts and tabs working. Sync now only calls TradeResultsSyncWorker.syncNow;
 * the lists change when the tables' flows re-emit.
 */
package com.solmevio.optionswheelhouse.ui.runs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.api.AlpacaAccountActivity
import com.solmevio.optionswheelhouse.db.MonitorPassEntity
import com.solmevio.optionswheelhouse.db.StrategyRunEntity
import com.solmevio.optionswheelhouse.db.TradeActivitySnapshotEntity
import com.solmevio.optionswheelhouse.strategies.StrategyEvent
import com.solmevio.optionswheelhouse.ui.lists.formatScannerRunTime
import com.solmevio.optionswheelhouse.workers.TradeResultsSyncWorker
import java.math.BigDecimal
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Results of one account's snapshot: the rows, or the reason they could not be worked out. */
private data class AccountResults(
    val snapshot: TradeActivitySnapshotEntity,
    val accountName: String,
    val results: List<TradeResult>,
    val error: String?
)

/**
 * Everything shown is derived from the four flows; the only local state is the selected tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RunsScreen() {
    val context = LocalContext.current
    val app = context.applicationContext as OptionsWheelhouseApp
    val database = app.database
    // The DAO flows are created once per composition and re-emit on every table change.
    val runsFlow = remember { database.strategyRunDao().getAllFlow() }
    val passesFlow = remember { database.monitorPassDao().getAllFlow() }
    val snapshotsFlow = remember { database.tradeActivitySnapshotDao().getAllFlow() }
    val accountsFlow = remember { database.accountDao().getAllFlow() }
    /**
     * Each list starts empty until its first emission, so the empty-state texts can show briefly
     * when the screen opens.
     */
    val runs by runsFlow.collectAsState(initial = emptyList())
    val passes by passesFlow.collectAsState(initial = emptyList())
    val snapshots by snapshotsFlow.collectAsState(initial = emptyList())
    val accounts by accountsFlow.collectAsState(initial = emptyList())

    /**
     * This is recomputed during composition only when snapshots, accounts or runs change, not on
     * tab switches or pass updates; each time, every snapshot is recalculated against the full run
     * list.
     */
    val accountResults = remember(snapshots, accounts, runs) {
        snapshots.map { snapshot ->
            // A snapshot whose account is gone still shows under its id.
            val name = accounts.firstOrNull { it.id == snapshot.accountId }?.name ?: snapshot.accountId
            // runCatching covers decodeActivities as well as calculate, so malformed fills or fees
            // JSON also becomes the entry's error. The error text is the exception message or,
            // when there is none, the exception's class name.
            runCatching {
                TradeResults.calculate(
                    snapshot.accountId,
                    name,
                    decodeActivities(snapshot.fillsJson),
                    decodeActivities(snapshot.feesJson),
                    runs
                )
            }.fold(
                onSuccess = { AccountResults(snapshot, name, it, null) },
                onFailure = { AccountResults(snapshot, name, emptyList(), it.message ?: it.javaClass.simpleName) }
            )
        }
    }

    /**
     * The tab is held in remember, not rememberSaveable, so the chosen tab goes back to Run
     * history when the activity is recreated.
     */
    var selectedTab by remember { mutableIntStateOf(0) }
    val tabs = listOf("Run history", "Monitor passes", "Trade results")

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Runs") },
                actions = {
                    TextButton(onClick = { TradeResultsSyncWorker.syncNow(context) }) { Text("Sync now") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            TabRow(selectedTabIndex = selectedTab) {
                tabs.forEachIndexed { index, title ->
                    Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = { Text(title) })
                }
            }
            // Index 2, and any other value, falls to else and shows trade results.
            when (selectedTab) {
                0 -> RunHistory(runs)
                1 -> MonitorPasses(passes)
                else -> TradeResultsList(accountResults)
            }
        }
    }
}

/**
 * Cards start collapsed; while one is open, each recomposition decodes that run's eventsJson and
 * builds its TradeStory lines.
 */
@Composable
private fun RunHistory(runs: List<StrategyRunEntity>) {
    // Ids of the runs whose story is open.
    var expanded by remember { mutableStateOf(emptySet<String>()) }
    LazyColumn {
        if (runs.isEmpty()) {
            item { Text("No runs recorded yet.", modifier = Modifier.padding(16.dp)) }
        }
        // The DAO returns the newest run first.
        items(runs, key = { it.id }) { run ->
            val open = run.id in expanded
            // The click assigns a new set rather than mutating the old one, which is what lets the
            // state change trigger recomposition.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
                    .clickable { expanded = if (open) expanded - run.id else expanded + run.id }
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = run.strategyName, style = MaterialTheme.typography.titleMedium)
                    Text(text = "Account: ${run.accountName}", style = MaterialTheme.typography.bodySmall)
                    Text(text = "Trigger: ${run.trigger}", style = MaterialTheme.typography.bodySmall)
                    Text(text = "Started: ${formatScannerRunTime(run.startedAt)}", style = MaterialTheme.typography.bodySmall)
                    Text(text = "Status: ${run.status}", style = MaterialTheme.typography.bodySmall)
                    run.error?.let {
                        Text(text = "Error: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    if (open) {
                        // TradeStory.explain gets the run with its decoded events; JSON that fails
                        // to decode reaches it as an empty list.
                        TradeStory.explain(run, decodeEvents(run.eventsJson)).forEach { line ->
                            Text(text = line, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Unlike run history, every pass shows its events at once, decoding its eventsJson whenever the
 * card composes.
 */
@Composable
private fun MonitorPasses(passes: List<MonitorPassEntity>) {
    LazyColumn {
        if (passes.isEmpty()) {
            item { Text("No monitor passes recorded yet.", modifier = Modifier.padding(16.dp)) }
        }
        // The DAO returns the newest pass first.
        items(passes, key = { it.id }) { pass ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Null parts are dropped, giving "Wheel Strategy · SPY", or just one of the
                    // two when the other is null.
                    Text(
                        text = listOfNotNull(pass.strategyName, pass.symbol).joinToString(" · "),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(text = "Account: ${pass.accountName}", style = MaterialTheme.typography.bodySmall)
                    Text(text = "Started: ${formatScannerRunTime(pass.startedAt)}", style = MaterialTheme.typography.bodySmall)
                    Text(text = "Status: ${pass.status}", style = MaterialTheme.typography.bodySmall)
                    pass.error?.let {
                        Text(text = "Error: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    // Each event line falls back to the error when result is null, and an event
                    // list that failed to decode also reads as "Nothing recorded".
                    val events = decodeEvents(pass.eventsJson)
                    if (events.isEmpty()) {
                        Text(text = "Nothing recorded in this pass.", style = MaterialTheme.typography.bodySmall)
                    }
                    // One line per recorded event, e.g. "SPY: position monitored: holding".
                    events.forEach { event ->
                        Text(
                            text = listOfNotNull(
                                event.symbol,
                                event.event.replace('_', ' '),
                                event.result ?: event.error
                            ).joinToString(": "),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each account becomes one header item followed by its result cards in the same LazyColumn, so
 * keys must be unique across both: headers use "account:" plus the account id, and cards use
 * TradeResult.id.
 */
@Composable
private fun TradeResultsList(accountResults: List<AccountResults>) {
    LazyColumn {
        if (accountResults.isEmpty()) {
            item { Text("No trade results synced yet.", modifier = Modifier.padding(16.dp)) }
        }
        // Header keys come from the account id alone, so each snapshot must belong to a different
        // account, because LazyColumn rejects duplicate keys.
        accountResults.forEach { entry ->
            item(key = "account:${entry.snapshot.accountId}") {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = entry.accountName, style = MaterialTheme.typography.titleLarge)
                    val syncedAt = entry.snapshot.syncedAt
                    Text(
                        text = if (syncedAt == null) "Not synced yet" else "Last sync: ${formatScannerRunTime(syncedAt)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // These are two separate errors: lastError was stored with the snapshot, while
                    // entry.error arose here during decoding or calculation, and both can show
                    // under one header.
                    entry.snapshot.lastError?.let {
                        Text(text = "Sync error: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    entry.error?.let {
                        Text(
                            text = "Results could not be calculated: $it",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // This text is shown only after a successful calculation, so a failed one is
                    // not also reported as an account with no trades.
                    if (entry.error == null && entry.results.isEmpty()) {
                        Text(text = "No closed trades yet.", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            items(entry.results, key = { it.id }) { result ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(text = result.symbol, style = MaterialTheme.typography.titleMedium)
                        Text(text = result.strategyName, style = MaterialTheme.typography.bodySmall)
                        // Fee rows stand for a fee that no position took and have no openedAt, so
                        // only their closed time, fee and net are shown.
                        if (!result.isFee) {
                            Text(
                                text = "Opened: ${result.openedAt?.let { formatScannerRunTime(it) } ?: "unknown"}",
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                text = "Opening: ${money(result.grossOpening)}  Closing: ${money(result.grossClosing)}",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Text(text = "Closed: ${formatScannerRunTime(result.closedAt)}", style = MaterialTheme.typography.bodySmall)
                        // money keeps each BigDecimal's scale, so a value stored as 12.5 prints
                        // "$12.5", not "$12.50".
                        Text(text = "Fees: ${money(result.fees)}", style = MaterialTheme.typography.bodySmall)
                        Text(text = "Realized net: ${money(result.realizedNet)}", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/** A run or pass whose events fail to decode shows no events rather than failing the screen. */
private fun decodeEvents(json: String): List<StrategyEvent> = runCatching {
    // The default Json configuration rejects keys it does not know, so stored events with extra
    // fields decode to an empty list here.
    Json.decodeFromString(ListSerializer(StrategyEvent.serializer()), json)
}.getOrDefault(emptyList())

/**
 * Unlike decodeEvents, this throws on bad JSON; the runCatching in RunsScreen turns that into the
 * account's error line.
 */
private fun decodeActivities(json: String): List<AlpacaAccountActivity> =
    Json.decodeFromString(ListSerializer(AlpacaAccountActivity.serializer()), json)

/** Dollars with the sign in front, e.g. -12.50 gives "-$12.50". */
private fun money(amount: BigDecimal): String =
    (if (amount.signum() < 0) "-$" else "$") + amount.abs().toPlainString()
