/*
 * Shows the scanner scheduling screen and the dialog that adds a scanner schedule. ScannersScreen
 * builds a ScannersViewModel from the app's database DAOs, license manager and a TradingScheduler,
 * then renders the view model's state flows. Configured schedules appear as cards with run-now and
 * delete actions, followed by every registry scanner marked as licensed or not. The add button
 * opens ScannerEditDialog, which rebuilds an unsaved candidate entity on each recomposition and
 * checks it against strategy schedules through view model callbacks. On save it passes a copy with
 * a fresh random id back to saveSchedule, and save failures return through saveError to a
 * snackbar.
 */
package com.solmevio.optionswheelhouse.ui.lists

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.strategies.ListGeneratorMetadata
import com.solmevio.optionswheelhouse.strategies.ListGeneratorRegistry
import com.solmevio.optionswheelhouse.ui.components.formKeyboardActions
import com.solmevio.optionswheelhouse.ui.components.nextKeyboardOptions
import com.solmevio.optionswheelhouse.ui.components.doneKeyboardOptions
import com.solmevio.optionswheelhouse.ui.schedules.ConflictInfo
import com.solmevio.optionswheelhouse.ui.schedules.OpenScheduleSlot
import com.solmevio.optionswheelhouse.workers.MarketSchedule
import com.solmevio.optionswheelhouse.workers.TradingScheduler
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * When accountId is null, the add dialog gets an empty string, so it picks the first account
 * itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannersScreen(accountId: String? = null) {
    val context = LocalContext.current
    // The cast needs the application object to be an OptionsWheelhouseApp; any other type throws
    // ClassCastException here.
    val app = context.applicationContext as OptionsWheelhouseApp
    val scannerScheduleDao = app.database.scannerScheduleDao()
    val strategyScheduleDao = app.database.scheduleDao()
    val accountDao = app.database.accountDao()
    val licenseManager = app.licenseManager
    // A new scheduler and DAO handles are built on every recomposition, but viewModel() uses the
    // factory only when no ScannersViewModel exists yet for the current owner, so later values,
    // including a changed accountId, never reach an existing view model.
    val scheduler = TradingScheduler(app.applicationContext)
    val viewModel: ScannersViewModel = viewModel(
        factory = ScannersViewModel.Factory(
            scannerScheduleDao,
            strategyScheduleDao,
            accountDao,
            licenseManager,
            scheduler,
            accountId
        )
    )

    // Each flow is turned into Compose state, so any emission from these flows recomposes the
    // screen.
    val uiState by viewModel.uiState.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val scanners by viewModel.licensedScanners.collectAsState()
    val strategySchedules by viewModel.strategySchedules.collectAsState()
    val saveError by viewModel.saveError.collectAsState()

    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the error value, so each new non-null message is shown once. A null value shows
    // nothing. The error is cleared only after the snackbar, as clearing it changes the key and
    // cancels this effect.
    LaunchedEffect(saveError) {
        saveError?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.clearSaveError()
        }
    }

    // Held with plain remember, so an open dialog closes again after a configuration change
    // recreates the composition.
    var showAddDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Scanners") }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddDialog = true }) {
                Icon(Icons.Default.Add, contentDescription = "Add scanner")
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Binding the delegated property to a local value lets the when branches smart cast to
            // each state subtype.
            when (val state = uiState) {
                is ScannersUiState.Loading -> {
                    // Centred on its own through the Column scope's align, since the Column starts
                    // its children.
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                }

                is ScannersUiState.Error -> {
                    Text(text = "Error: ${state.message}", color = Color.Red)
                }

                is ScannersUiState.Success -> {
                    // The list holds, in order, a header item, one item per configured schedule, a
                    // second header, then one row per registry scanner.
                    LazyColumn {
                        item {
                            Text(
                                text = "Configured scanners",
                                modifier = Modifier.padding(16.dp),
                                style = MaterialTheme.typography.titleLarge
                            )
                            if (state.schedules.isEmpty()) {
                                Text(
                                    text = "No target scanners defined.",
                                    modifier = Modifier.padding(horizontal = 16.dp)
                                )
                            }
                        }
                        // Rows are addressed by index with no keys, so a deletion shifts the
                        // identity of every following row.
                        items(state.schedules.size) { index ->
                            ScannerItem(
                                schedule = state.schedules[index],
                                onRunNow = { viewModel.runNow(it) },
                                onDelete = { viewModel.deleteSchedule(it) }
                            )
                        }
                        item {
                            Text(
                                text = "Available scanners",
                                modifier = Modifier.padding(16.dp),
                                style = MaterialTheme.typography.titleLarge
                            )
                            Text(
                                text = "${scanners.size} licensed on this device. Tap + to configure a scanner.",
                                modifier = Modifier.padding(horizontal = 16.dp)
                            )
                        }
                        // Every scanner in the registry is listed, while licensed status comes
                        // from the view model's licensed list.
                        val scannerMetadata = ListGeneratorRegistry.scannerMetadata
                        items(scannerMetadata.size) { index ->
                            val metadata = scannerMetadata[index]
                            // Matching is by id only. For example, with registry ids A and B and a
                            // licensed list holding only A, the B row reads "B (not licensed)".
                            val licensed = scanners.any { it.id == metadata.id }
                            Text(
                                text = if (licensed) metadata.name else "${metadata.name} (not licensed)",
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                            )
                        }
                    }
                }
            }
        }
    }

    // onSave closes the dialog right after calling saveSchedule, without waiting for the result; a
    // failure comes back only through saveError and the snackbar.
    if (showAddDialog) {
        ScannerEditDialog(
            accountId = accountId ?: "",
            accounts = accounts,
            scanners = scanners,
            checkConflicts = { candidate -> viewModel.checkConflicts(candidate, strategySchedules) },
            suggestOpenSlot = { candidate -> viewModel.suggestOpenSlot(candidate, strategySchedules) },
            onDismiss = { showAddDialog = false },
            onSave = { schedule ->
                viewModel.saveSchedule(schedule)
                showAddDialog = false
            }
        )
    }
}

/**
 * Renders one configured schedule as a card; both icon buttons pass this schedule back to the
 * caller unchanged.
 */
@Composable
fun ScannerItem(
    schedule: ScannerScheduleEntity,
    onRunNow: (ScannerScheduleEntity) -> Unit,
    onDelete: (ScannerScheduleEntity) -> Unit
) {
    Card(modifier = Modifier
        .fillMaxWidth()
        .padding(8.dp)) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = schedule.name,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "Scan: ${schedule.scanType}",
                    style = MaterialTheme.typography.bodySmall
                )
                // Any scheduleType other than "interval" is shown as a fixed time.
                val timing = if (schedule.scheduleType == "interval") {
                    "Every ${schedule.intervalMinutes}m"
                } else {
                    "At ${schedule.time} Eastern market time"
                }
                Text(
                    text = timing,
                    style = MaterialTheme.typography.bodySmall
                )
                // Copied to a local value so the null check smart casts before formatting.
                val lastRunDate = schedule.lastRunDate
                val lastRun = if (lastRunDate == null) {
                    "No run recorded yet"
                } else {
                    "Last run (device time): ${formatScannerRunTime(lastRunDate)} — details in Run History"
                }
                Text(
                    text = lastRun,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            IconButton(onClick = { onRunNow(schedule) }) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Run now")
            }
            IconButton(onClick = { onDelete(schedule) }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete")
            }
        }
    }
}

// Falls back to the raw value when it is not a parseable instant.
fun formatScannerRunTime(value: String, zone: ZoneId = ZoneId.systemDefault()): String = runCatching {
    // Instant.parse accepts only ISO-8601 instants; the result is shown in the given zone (the
    // device zone by default) with month, day, year, 12-hour time with seconds, AM/PM and the
    // zone's short name.
    DateTimeFormatter.ofPattern("MMM d, yyyy h:mm:ss a z").format(Instant.parse(value).atZone(zone))
}.getOrElse { value }

/**
 * Keeps every form field in remembered state and builds the candidate from them on each
 * recomposition. The conflict check therefore runs synchronously on every keystroke, and Save is
 * enabled only when all checks pass.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerEditDialog(
    accountId: String,
    accounts: List<AccountEntity>,
    scanners: List<ListGeneratorMetadata>,
    checkConflicts: (ScannerScheduleEntity) -> List<ConflictInfo>,
    suggestOpenSlot: (ScannerScheduleEntity) -> OpenScheduleSlot?,
    onDismiss: () -> Unit,
    onSave: (ScannerScheduleEntity) -> Unit
) {
    var name by remember { mutableStateOf("") }
    // Set by the first typed change; after that, choosing another scanner no longer overwrites the
    // name.
    var nameEdited by remember { mutableStateOf(false) }
    // Starts from the given accountId unless it is blank, else the first account, else empty,
    // which keeps Save disabled.
    var selectedAccountId by remember { mutableStateOf(accountId.ifBlank { accounts.firstOrNull()?.id ?: "" }) }
    // Fills the account later if the list was empty when the dialog opened; a choice the user
    // already made is left alone.
    LaunchedEffect(accounts) {
        if (selectedAccountId.isBlank() && accounts.isNotEmpty()) selectedAccountId = accounts.first().id
    }
    var scanType by remember { mutableStateOf(scanners.firstOrNull()?.id ?: "") }
    // Runs again whenever the scanners list changes, and resets both name and type whenever the
    // name is empty at that moment, even if the user cleared it.
    LaunchedEffect(scanners) {
        if (name.isEmpty() && scanners.isNotEmpty()) {
            name = scanners.first().name
            scanType = scanners.first().id
        }
    }
    // The form opens as a one-time run at 10:00; the interval text keeps its own value of 60 for
    // when the user switches.
    var scheduleType by remember { mutableStateOf("once") }
    var intervalMinutes by remember { mutableStateOf("60") }
    var time by remember { mutableStateOf("10:00") }
    // Only the time is validated here, and only in "once" mode; interval text is checked in the
    // Save condition.
    val timingError = if (scheduleType == "once") MarketSchedule.validateTime(time) else null

    // Unsaved entity built from the form, used to check for schedule conflicts.
    val candidate = ScannerScheduleEntity(
        id = "new-scanner",
        accountId = selectedAccountId,
        name = name,
        scanType = scanType,
        scheduleType = scheduleType,
        time = if (scheduleType == "once") time else null,
        intervalMinutes = if (scheduleType == "interval") intervalMinutes.toIntOrNull() else null,
        days = listOf(1, 2, 3, 4, 5),
        enabled = true
    )
    // The candidate carries the placeholder id, so conflicts are judged on timing and account
    // fields only; a slot is requested only when a conflict exists.
    val conflicts = checkConflicts(candidate)
    val openSlot = if (conflicts.isNotEmpty()) suggestOpenSlot(candidate) else null
    val keyboardActions = formKeyboardActions()

    // Save stays disabled for interval text such as "0" or "abc": toIntOrNull gives 0 or null,
    // null becomes 0, and 0 is not above 0. The saved copy replaces the placeholder id with a
    // random UUID.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val enabled = name.isNotBlank() &&
                timingError == null &&
                selectedAccountId.isNotBlank() &&
                scanType.isNotBlank() &&
                conflicts.isEmpty() &&
                (scheduleType != "interval" || (intervalMinutes.toIntOrNull() ?: 0) > 0)
            Button(onClick = { onSave(candidate.copy(id = UUID.randomUUID().toString())) }, enabled = enabled) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Add Scanner") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                TextField(
                    value = name,
                    onValueChange = { name = it; nameEdited = true },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    keyboardOptions = nextKeyboardOptions(),
                    keyboardActions = keyboardActions
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Expansion state lives inside the dialog content, so it resets whenever the
                // dialog leaves composition.
                var accountExpanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(expanded = accountExpanded, onExpandedChange = { accountExpanded = !accountExpanded }, modifier = Modifier.fillMaxWidth()) {
                    // Shows a prompt when the selected id matches no loaded account, such as an
                    // empty id or one missing from the list.
                    val accountName = accounts.firstOrNull { it.id == selectedAccountId }?.name ?: "Select Account"
                    TextField(
                        value = accountName,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Account") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = accountExpanded) },
                        colors = ExposedDropdownMenuDefaults.textFieldColors(),
                        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
                    )
                    ExposedDropdownMenu(expanded = accountExpanded, onDismissRequest = { accountExpanded = false }) {
                        accounts.forEach { account ->
                            DropdownMenuItem(
                                text = { Text(account.name) },
                                onClick = { selectedAccountId = account.id; accountExpanded = false }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                
                var scannerExpanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(expanded = scannerExpanded, onExpandedChange = { scannerExpanded = !scannerExpanded }, modifier = Modifier.fillMaxWidth()) {
                    // Blank when scanType matches none of the licensed scanners, for example
                    // before the list arrives.
                    val scannerName = scanners.firstOrNull { it.id == scanType }?.name ?: ""
                    TextField(
                        value = scannerName,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Scanner") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = scannerExpanded) },
                        colors = ExposedDropdownMenuDefaults.textFieldColors(),
                        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
                    )
                    ExposedDropdownMenu(expanded = scannerExpanded, onDismissRequest = { scannerExpanded = false }) {
                        scanners.forEach { scanner ->
                            DropdownMenuItem(
                                text = { Text(scanner.name) },
                                onClick = {
                                    scanType = scanner.id
                                    scannerExpanded = false
                                    if (!nameEdited) name = scanner.name
                                }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))

                Text("Schedule Type", style = MaterialTheme.typography.labelMedium)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Switching type keeps both text values; only the active one goes into the
                    // candidate, and the other becomes null.
                    RadioButton(selected = scheduleType == "interval", onClick = { scheduleType = "interval" })
                    Text("Interval")
                    Spacer(modifier = Modifier.width(16.dp))
                    RadioButton(selected = scheduleType == "once", onClick = { scheduleType = "once" })
                    Text("Once")
                }
                Spacer(modifier = Modifier.height(8.dp))

                if (scheduleType == "interval") {
                    // The number keyboard is only an input hint; any text can still arrive, which
                    // is why the value is parsed with toIntOrNull.
                    TextField(
                        value = intervalMinutes,
                        onValueChange = { intervalMinutes = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Minutes") },
                        keyboardOptions = doneKeyboardOptions(KeyboardType.Number),
                        keyboardActions = keyboardActions
                    )
                } else {
                    TextField(
                        value = time,
                        onValueChange = { time = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Time") },
                        supportingText = { Text("Time (HH:mm)") },
                        keyboardOptions = doneKeyboardOptions(),
                        keyboardActions = keyboardActions
                    )
                }
                // Shows the message that MarketSchedule.validateTime returned for the current time
                // text.
                if (timingError != null) {
                    Text(
                        text = timingError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Only the first conflict is described, even when several exist.
                conflicts.firstOrNull()?.let { conflict ->
                    Text(
                        text = "Conflict with ${conflict.kind} '${conflict.name}' at ${conflict.at} on a selected day.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Tapping copies the suggested time into the field; the next recomposition
                // rebuilds the candidate and reruns the conflict check, so Save reflects the new
                // time.
                openSlot?.time?.let { openTime ->
                    TextButton(onClick = { time = openTime }) {
                        Text("Use open time $openTime")
                    }
                }
            }
        }
    )
}
