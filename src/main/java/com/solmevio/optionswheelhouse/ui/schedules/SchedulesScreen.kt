/*
 * Shows the strategy schedules from SchedulesViewModel as cards and adds new ones through a
 * dialog. The screen collects the view model's flows and passes them down. ScheduleItem renders
 * one schedule and sends delete and generate requests back to the view model. ScheduleEditDialog
 * keeps the form in local state and rebuilds a candidate ScheduleEntity from it on every
 * recomposition. Conflict checks and open-slot suggestions for that candidate go through callbacks
 * into the view model, together with the current scanner schedules. Save hands the candidate, with
 * a fresh id, to saveSchedule. Save errors come back through the saveError flow and appear as a
 * snackbar.
 */
package com.solmevio.optionswheelhouse.ui.schedules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import com.solmevio.optionswheelhouse.db.SymbolListEntity
import com.solmevio.optionswheelhouse.strategies.ListGeneratorMetadata
import com.solmevio.optionswheelhouse.strategies.ListGeneratorRegistry
import com.solmevio.optionswheelhouse.strategies.StrategyMetadata
import com.solmevio.optionswheelhouse.strategies.StrategyRegistry
import com.solmevio.optionswheelhouse.ui.components.doneKeyboardOptions
import com.solmevio.optionswheelhouse.ui.components.formKeyboardActions
import com.solmevio.optionswheelhouse.ui.components.nextKeyboardOptions
import com.solmevio.optionswheelhouse.workers.MarketSchedule
import com.solmevio.optionswheelhouse.workers.TradingScheduler
import java.util.UUID
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Schedule day indexes as stored in ScheduleEntity.days: Sunday is 0, Monday to Saturday 1 to 6. */
private val dayNames = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchedulesScreen(accountId: String? = null) {
    val context = LocalContext.current
    // The cast requires the application class to be OptionsWheelhouseApp, which supplies the
    // database DAOs and the licence manager used below; any other application class would throw
    // ClassCastException here.
    val app = context.applicationContext as OptionsWheelhouseApp
    // The factory's arguments are only used when the ViewModel is first created. Each
    // navigation entry has its own ViewModel, so every accountId gets its own instance.
    val viewModel: SchedulesViewModel = viewModel(
        factory = SchedulesViewModel.Factory(
            app.database.scheduleDao(),
            app.database.scannerScheduleDao(),
            app.database.symbolListDao(),
            app.database.accountDao(),
            app.licenseManager,
            TradingScheduler(app.applicationContext),
            accountId
        )
    )

    // Each collectAsState recomposes the screen when its flow emits, so the list, the dialog's
    // dropdowns and the conflict checks always see the latest values.
    val uiState by viewModel.uiState.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val strategies by viewModel.licensedStrategies.collectAsState()
    val scanners by viewModel.licensedScanners.collectAsState()
    val symbolLists by viewModel.symbolLists.collectAsState()
    val scannerSchedules by viewModel.scannerSchedules.collectAsState()
    val saveError by viewModel.saveError.collectAsState()

    // Interval choices are the ones the licence grants; empty until read.
    var allowedIntervals by remember { mutableStateOf(emptyList<Int>()) }
    // Keyed on Unit, this reads the entitlements once while the screen stays composed. Until it
    // returns, the interval radio row is empty and an interval schedule cannot be saved.
    LaunchedEffect(Unit) {
        allowedIntervals = app.licenseManager.getEntitlements().allowedIntervals
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the error value, so each new non-null message is shown once.
    LaunchedEffect(saveError) {
        saveError?.let { msg ->
            viewModel.clearSaveError()
            snackbarHostState.showSnackbar(msg)
        }
    }

    var showAddDialog by remember { mutableStateOf(false) }
    // This is null when no accountId was given, the accounts have not loaded yet or no account
    // matches, and in all three cases the title is plain "Schedules".
    val accountName = accounts.firstOrNull { it.id == accountId }?.name

    Scaffold(
        topBar = { TopAppBar(title = { Text(if (accountName != null) "Schedules: $accountName" else "Schedules") }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showAddDialog = true },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text("Add schedule") }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // The delegated uiState cannot be smart cast, so it is copied into a local first; that
            // lets the Success branch read state.schedules.
            when (val state = uiState) {
                is SchedulesUiState.Loading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                }

                is SchedulesUiState.Success -> {
                    LazyColumn {
                        // The empty message is a separate item placed before items(), which adds
                        // nothing for an empty list, so only the message shows.
                        if (state.schedules.isEmpty()) {
                            item {
                                Text(
                                    text = "No strategy schedules defined.",
                                    modifier = Modifier.padding(16.dp)
                                )
                            }
                        }
                        // Keying rows by schedule id keeps each card tied to its schedule when the
                        // list changes, for example after a delete.
                        items(state.schedules, key = { it.id }) { schedule ->
                            ScheduleItem(
                                schedule = schedule,
                                accountName = accounts.firstOrNull { it.id == schedule.accountId }?.name,
                                listName = symbolLists.firstOrNull { it.id == schedule.listId }?.name,
                                onGenerateListNow = { viewModel.generateListNow(it) },
                                onDelete = { viewModel.deleteSchedule(it) }
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed only while the flag is true, so its remembered form state is dropped
    // on close and every opening starts from defaults.
    if (showAddDialog) {
        // A null accountId is passed as an empty string, which makes the dialog fall back to the
        // first account. The conflict callbacks pass scannerSchedules as collected at call time,
        // so checks use the current scanner schedules.
        ScheduleEditDialog(
            accountId = accountId ?: "",
            accounts = accounts,
            strategies = strategies,
            scanners = scanners,
            symbolLists = symbolLists,
            allowedIntervals = allowedIntervals,
            checkConflicts = { candidate -> viewModel.checkConflicts(candidate, scannerSchedules) },
            suggestOpenSlot = { candidate -> viewModel.suggestOpenSlot(candidate, scannerSchedules) },
            onDismiss = { showAddDialog = false },
            onSave = { schedule ->
                viewModel.saveSchedule(schedule)
                showAddDialog = false
            }
        )
    }
}

/**
 * Renders one schedule card. Account and list names are resolved by the caller and may be null
 * when no match exists. Only list targets with the refresh-before-run policy get a "Generate list
 * now" action.
 */
@Composable
fun ScheduleItem(
    schedule: ScheduleEntity,
    accountName: String?,
    listName: String?,
    onGenerateListNow: (ScheduleEntity) -> Unit,
    onDelete: (ScheduleEntity) -> Unit
) {
    // Both conditions are required: listPolicy is only meaningful for list targets, so a symbol
    // target never counts as refresh-before-run, whatever its listPolicy holds.
    val refreshBeforeRun = schedule.targetType == "list" && schedule.listPolicy == "refresh-before-run"
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = schedule.name, style = MaterialTheme.typography.titleMedium)
            Text(
                text = "Strategy: ${StrategyRegistry.getById(schedule.strategyId)?.name ?: schedule.strategyId}",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "Account: ${accountName ?: "Account unavailable"}",
                style = MaterialTheme.typography.bodySmall
            )
            // Branch order matters: any non-list target shows its symbol first. A list target is
            // then shown by scanner when refreshed before each run, otherwise by saved list name.
            val target = when {
                schedule.targetType != "list" -> "Symbol: ${schedule.symbol.orEmpty()}"
                refreshBeforeRun -> {
                    // The scanner name comes from the registry's metadata. When no entry matches,
                    // the raw scanType is shown, or nothing when it is null.
                    val scanner = ListGeneratorRegistry.scannerMetadata.firstOrNull { it.id == schedule.scanType }
                    "List refreshed before each run: ${scanner?.name ?: schedule.scanType.orEmpty()}"
                }
                else -> "List: ${listName ?: "List unavailable"}"
            }
            Text(text = target, style = MaterialTheme.typography.bodySmall)
            // Any type other than "interval" is shown as a fixed time of day.
            val timing = if (schedule.scheduleType == "interval") {
                "Every ${schedule.intervalMinutes ?: 30}m from ${schedule.startTime ?: "09:30"} to ${schedule.endTime ?: "16:00"} Eastern market time"
            } else {
                "At ${schedule.time} Eastern market time"
            }
            // The 30m, 09:30 and 16:00 in the interval text are display fallbacks for null fields
            // and do not change the stored schedule.
            Text(text = timing, style = MaterialTheme.typography.bodySmall)
            // Days are sorted and indexes outside 0 to 6 are dropped by getOrNull. For example,
            // days [5, 1, 9] show as "Mon, Fri".
            Text(
                text = "Days: ${schedule.days.sorted().mapNotNull { dayNames.getOrNull(it) }.joinToString(", ")}",
                style = MaterialTheme.typography.bodySmall
            )
            // An enabled schedule uses the primary colour and a disabled one the muted
            // onSurfaceVariant colour, so the state can be read at a glance.
            Text(
                text = if (schedule.enabled) "Enabled" else "Disabled",
                color = if (schedule.enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only list targets refreshed before each run have a scanner to run now.
                if (refreshBeforeRun && schedule.scanType != null) {
                    TextButton(onClick = { onGenerateListNow(schedule) }) { Text("Generate list now") }
                }
                TextButton(onClick = { onDelete(schedule) }) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/**
 * Form for a new schedule. All choices live in remembered state, and each recomposition turns them
 * into a candidate ScheduleEntity that drives validation, conflict display and the Save button.
 * Lists passed in may arrive empty and fill later, so the LaunchedEffects below fill blank
 * selections once data exists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleEditDialog(
    accountId: String,
    accounts: List<AccountEntity>,
    strategies: List<StrategyMetadata>,
    scanners: List<ListGeneratorMetadata>,
    symbolLists: List<SymbolListEntity>,
    allowedIntervals: List<Int>,
    checkConflicts: (ScheduleEntity) -> List<ConflictInfo>,
    suggestOpenSlot: (ScheduleEntity) -> OpenScheduleSlot?,
    onDismiss: () -> Unit,
    onSave: (ScheduleEntity) -> Unit
) {
    var name by remember { mutableStateOf("") }
    // Set on any typing in the name field, so a later strategy pick no longer overwrites the name.
    var nameEdited by remember { mutableStateOf(false) }
    // The starting account is the passed accountId when it is not blank, otherwise the first
    // account, otherwise blank until the effect below can fill it.
    var selectedAccountId by remember { mutableStateOf(accountId.ifBlank { accounts.firstOrNull()?.id ?: "" }) }
    // Keyed on the list itself, this runs again whenever the accounts list changes.
    LaunchedEffect(accounts) {
        // Only fills a still-blank selection and never overrides an account the user picked.
        if (selectedAccountId.isBlank() && accounts.isNotEmpty()) selectedAccountId = accounts.first().id
    }
    // The strategy starts as the first licensed one. The effect below fills it later if the
    // licensed list was still empty when the dialog opened.
    var strategyId by remember { mutableStateOf(strategies.firstOrNull()?.id ?: "") }
    LaunchedEffect(strategies) {
        if (strategyId.isBlank() && strategies.isNotEmpty()) strategyId = strategies.first().id
        // The name follows the selected strategy's name until the user types in the name field.
        if (!nameEdited) strategies.firstOrNull { it.id == strategyId }?.let { name = it.name }
    }
    // This is null when strategyId matches no licensed strategy, which disables Save and hides the
    // parameter form.
    val strategy = strategies.firstOrNull { it.id == strategyId }
    // This holds only values the user changed. The candidate merges them over the definitions'
    // defaults, and the right side of the map plus wins. For example, defaults {delta: 0.3, dte:
    // 30} plus {dte: 45} give {delta: 0.3, dte: 45}.
    var parameters by remember { mutableStateOf(emptyMap<String, String>()) }

    // "symbol", "saved" (a saved list) or "refresh-before-run" (a scanner run before each run).
    var targetKind by remember { mutableStateOf("symbol") }
    // The candidate stores the symbol trimmed and uppercased, so " aapl " is saved as "AAPL".
    var symbol by remember { mutableStateOf("") }
    // listId and scanType keep their values when the target kind changes; the candidate copies
    // only the one that matches targetKind. Target kinds map to targetType "list" with listPolicy
    // "saved" or "refresh-before-run", and a symbol target gets listPolicy "saved".
    var listId by remember { mutableStateOf("") }
    var scanType by remember { mutableStateOf("") }
    // Generated lists belong to the account they were made for.
    val availableLists = symbolLists.filter { it.isAvailableTo(selectedAccountId) }

    // The "once" schedule type is stored in the candidate as a single time. "interval" stores
    // intervalMinutes, startTime and endTime and nulls out the time.
    var scheduleType by remember { mutableStateOf("once") }
    var time by remember { mutableStateOf("10:00") }
    // This is null while allowedIntervals is still empty. The effect below moves it to the first
    // allowed value when the list loads or no longer contains it. For example, when [15, 30]
    // arrives, it becomes 15.
    var intervalMinutes by remember { mutableStateOf(allowedIntervals.firstOrNull()) }
    LaunchedEffect(allowedIntervals) {
        if (intervalMinutes !in allowedIntervals) intervalMinutes = allowedIntervals.firstOrNull()
    }
    var startTime by remember { mutableStateOf("09:30") }
    var endTime by remember { mutableStateOf("16:00") }
    // New schedules default to Monday through Friday, indexes 1 to 5.
    var days by remember { mutableStateOf(listOf(1, 2, 3, 4, 5)) }

    // As on the Scanners screen, time validation applies only to the "once" type.
    val timingError = if (scheduleType == "once") MarketSchedule.validateTime(time) else null
    // A saved-list target is ready only if its listId is among the lists available to the selected
    // account, so switching accounts can make a chosen list invalid again. The last branch covers
    // refresh-before-run and needs a known scanner.
    val targetReady = when (targetKind) {
        "symbol" -> symbol.isNotBlank()
        "saved" -> availableLists.any { it.id == listId }
        else -> scanners.any { it.id == scanType }
    }

    // Unsaved entity built from the form, used to check for schedule conflicts.
    val candidate = ScheduleEntity(
        id = "new-schedule",
        accountId = selectedAccountId,
        name = name,
        strategyId = strategyId,
        targetType = if (targetKind == "symbol") "symbol" else "list",
        symbol = if (targetKind == "symbol") symbol.trim().uppercase() else null,
        listId = if (targetKind == "saved") listId else null,
        scheduleType = scheduleType,
        time = if (scheduleType == "once") time else null,
        intervalMinutes = if (scheduleType == "interval") intervalMinutes else null,
        startTime = if (scheduleType == "interval") startTime else null,
        endTime = if (scheduleType == "interval") endTime else null,
        days = days.sorted(),
        enabled = true,
        // The values shown in the form are saved, defaults included.
        parametersJson = Json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            strategy?.parameterDefinitions.orEmpty().associate { it.id to it.defaultValue } + parameters
        ),
        listPolicy = if (targetKind == "symbol") "saved" else targetKind,
        scanType = if (targetKind == "refresh-before-run") scanType else null
    )
    // Conflict checking and slot suggestion run during composition, so they repeat on every
    // change and show the result live.
    val conflicts = checkConflicts(candidate)
    // An open slot is only requested when there is a conflict. With no conflicts it stays null and
    // no "Use open time" button appears.
    val openSlot = if (conflicts.isNotEmpty()) suggestOpenSlot(candidate) else null
    val keyboardActions = formKeyboardActions()

    // Save is enabled only when a name, account, strategy and ready target are set, the time
    // validates, at least one day is checked, there are no conflicts and, for intervals, an
    // interval is chosen. Save then swaps the placeholder id for a random UUID, so every save
    // creates a new schedule.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val enabled = name.isNotBlank() &&
                selectedAccountId.isNotBlank() &&
                strategy != null &&
                targetReady &&
                timingError == null &&
                days.isNotEmpty() &&
                conflicts.isEmpty() &&
                (scheduleType != "interval" || intervalMinutes != null)
            Button(onClick = { onSave(candidate.copy(id = UUID.randomUUID().toString())) }, enabled = enabled) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Add Schedule") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Any edit marks the name as user-owned, even clearing it, so strategy changes
                // stop renaming the schedule from then on.
                TextField(
                    value = name,
                    onValueChange = { name = it; nameEdited = true },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    keyboardOptions = nextKeyboardOptions(),
                    keyboardActions = keyboardActions
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Changing the account changes availableLists on the next recomposition, and a
                // list picked for the old account then no longer counts as ready.
                SelectionField(
                    label = "Account",
                    value = accounts.firstOrNull { it.id == selectedAccountId }?.name ?: "Select Account",
                    options = accounts.map { it.id to it.name },
                    onSelect = { selectedAccountId = it }
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Picking a strategy clears the parameter overrides, because they were keyed to
                // the previous strategy's parameter ids.
                SelectionField(
                    label = "Strategy",
                    value = strategy?.name ?: "",
                    options = strategies.map { it.id to it.name },
                    onSelect = { id ->
                        strategyId = id
                        parameters = emptyMap()
                        if (!nameEdited) name = strategies.firstOrNull { it.id == id }?.name ?: name
                    }
                )
                Spacer(modifier = Modifier.height(8.dp))

                Text("Target", style = MaterialTheme.typography.labelMedium)
                listOf(
                    "symbol" to "Symbol",
                    "saved" to "Saved list",
                    "refresh-before-run" to "Scanner run before each run"
                ).forEach { (kind, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Switching the kind only changes which field shows and what the candidate
                        // carries; the other kinds' inputs are kept.
                        RadioButton(selected = targetKind == kind, onClick = { targetKind = kind })
                        Text(label)
                    }
                }
                // Only the input for the active target kind is shown. Saved lists are limited to
                // those available to the selected account.
                when (targetKind) {
                    "symbol" -> TextField(
                        value = symbol,
                        onValueChange = { symbol = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Symbol") },
                        keyboardOptions = doneKeyboardOptions(),
                        keyboardActions = keyboardActions
                    )
                    "saved" -> SelectionField(
                        label = "List",
                        value = availableLists.firstOrNull { it.id == listId }?.name ?: "",
                        options = availableLists.map { it.id to it.name },
                        onSelect = { listId = it }
                    )
                    else -> SelectionField(
                        label = "Scanner",
                        value = scanners.firstOrNull { it.id == scanType }?.name ?: "",
                        options = scanners.map { it.id to it.name },
                        onSelect = { scanType = it }
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))

                Text("Schedule Type", style = MaterialTheme.typography.labelMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The "once" and "interval" radios set scheduleType, which decides which
                    // timing fields show and which the candidate keeps.
                    RadioButton(selected = scheduleType == "once", onClick = { scheduleType = "once" })
                    Text("Once")
                    Spacer(modifier = Modifier.width(16.dp))
                    RadioButton(selected = scheduleType == "interval", onClick = { scheduleType = "interval" })
                    Text("Interval")
                }
                // Only this time field is validated into timingError; a bad value shows the error
                // text below and disables Save.
                if (scheduleType == "once") {
                    TextField(
                        value = time,
                        onValueChange = { time = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Time") },
                        supportingText = { Text("Time (HH:mm)") },
                        keyboardOptions = doneKeyboardOptions(),
                        keyboardActions = keyboardActions
                    )
                } else {
                    Text("Every", style = MaterialTheme.typography.labelMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // There is one radio per allowed interval, so the row is empty until the
                        // entitlements have been read.
                        allowedIntervals.forEach { minutes ->
                            RadioButton(selected = intervalMinutes == minutes, onClick = { intervalMinutes = minutes })
                            Text("${minutes}m")
                        }
                    }
                    TextField(
                        value = startTime,
                        onValueChange = { startTime = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Start (HH:mm)") },
                        keyboardOptions = nextKeyboardOptions(),
                        keyboardActions = keyboardActions
                    )
                    TextField(
                        value = endTime,
                        onValueChange = { endTime = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("End (HH:mm)") },
                        keyboardOptions = doneKeyboardOptions(),
                        keyboardActions = keyboardActions
                    )
                }
                // timingError is non-null only for the "once" type, so interval start and end
                // fields never show this message.
                if (timingError != null) {
                    Text(
                        text = timingError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))

                Text("Days", style = MaterialTheme.typography.labelMedium)
                // The market trades Monday to Friday only.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    (1..5).forEach { day ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Checking adds the day to the end of the list and unchecking removes
                            // it. Order does not matter because the candidate sorts the days:
                            // unchecking 3 and checking it again gives [1, 2, 4, 5, 3], stored as
                            // [1, 2, 3, 4, 5].
                            Checkbox(
                                checked = day in days,
                                onCheckedChange = { checked -> days = if (checked) days + day else days - day }
                            )
                            // Indexes 1 to 5 map to "Mon" to "Fri" in dayNames.
                            Text(dayNames[day], style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                // Only the first conflict is reported, even when several exist.
                conflicts.firstOrNull()?.let { conflict ->
                    Text(
                        text = "Conflict with ${conflict.kind} '${conflict.name}' at ${conflict.at} on a selected day.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // A fixed-time slot carries a time; an interval slot carries a shifted window.
                openSlot?.time?.let { openTime ->
                    TextButton(onClick = { time = openTime }) {
                        // Tapping the button only sets the time. The next recomposition re-runs
                        // the conflict check, so a free slot clears the conflict message and
                        // enables Save.
                        Text("Use open time $openTime")
                    }
                }
                openSlot?.startTime?.let { openStart ->
                    val openEnd = openSlot?.endTime ?: endTime
                    TextButton(onClick = { startTime = openStart; endTime = openEnd }) {
                        Text("Use open time $openStart–$openEnd")
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))

                // The parameter form appears only for a strategy that defines parameters; its
                // edits go into the parameter overrides.
                if (strategy != null && strategy.parameterDefinitions.isNotEmpty()) {
                    Text("Parameters", style = MaterialTheme.typography.labelMedium)
                    DynamicParameterForm(
                        parameterDefinitions = strategy.parameterDefinitions,
                        parameters = parameters,
                        onParametersChange = { parameters = it }
                    )
                }
            }
        }
    )
}

/**
 * Read-only dropdown; options are (id, label) pairs and onSelect gets the id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectionField(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit
) {
    // Each dropdown keeps its own open or closed state.
    var expanded by remember { mutableStateOf(false) }
    // Tapping the anchor flips the menu between open and closed.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }, modifier = Modifier.fillMaxWidth()) {
        // The field is read-only and its onValueChange is a no-op, so the value changes only
        // through the menu.
        TextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            colors = ExposedDropdownMenuDefaults.textFieldColors(),
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
        )
        // Dismissing the menu, for example with an outside tap, closes it without selecting
        // anything.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item sends its id, not its label, to onSelect, then closes the menu.
            options.forEach { (id, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { onSelect(id); expanded = false }
                )
            }
        }
    }
}
