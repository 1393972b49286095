/*
 * Builds the three-tab settings screen: license import and activation, the option quote feed
 * choice, and the security tab with encrypted portable backup and restore plus app version.
 * License actions go through SettingsViewModel, and its license, importing and message flows drive
 * the license tab. Backup export runs in two steps: passphrase dialog, then encrypting into a byte
 * holder, then a save-file picker whose callback writes and clears those bytes. Restore runs the
 * other way: a file picker reads bytes into a holder, which opens the passphrase dialog, and the
 * restore goes to settingsBackupAction with the shared state holders.
 */
package com.solmevio.optionswheelhouse.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.api.OptionDataFeed
import com.solmevio.optionswheelhouse.security.PortableBackup
import com.solmevio.optionswheelhouse.security.RestoreSafetyGate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    // The application object must be an OptionsWheelhouseApp; any other type makes this cast throw
    // a ClassCastException.
    val app = context.applicationContext as OptionsWheelhouseApp
    // The factory hands the app's license manager and database to the view model, and viewModel()
    // keeps one instance across recompositions.
    val viewModel: SettingsViewModel = viewModel(
        factory = SettingsViewModel.Factory(app.licenseManager, app.database)
    )
    val licenseState by viewModel.licenseState.collectAsStateWithLifecycle()
    val importing by viewModel.importing.collectAsStateWithLifecycle()
    val importMessage by viewModel.importMessage.collectAsStateWithLifecycle()
    var showImportDialog by remember { mutableStateOf(false) }
    var showActivateDialog by remember { mutableStateOf(false) }
    // The stored feed is read once when this state is first remembered; later changes go through
    // the radio buttons, which write both the store and this value.
    var optionFeed by remember { mutableStateOf(OptionDataFeed.get(context)) }
    // Only the tab index is saveable, so it survives a configuration change; the dialog flags and
    // backup state below are plain remember values and reset.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    val backup = remember(app) { PortableBackup(app.database, app.vaultManager) }
    val backupScope = rememberCoroutineScope()
    // A non-null value opens the passphrase dialog; "restore" picks restore mode, and any other
    // value is treated as export.
    var backupAction by remember { mutableStateOf<String?>(null) } // "export" | "restore"
    var backupPassphrase by remember { mutableStateOf("") }
    // The holders themselves go to settingsBackupAction, which runs a restore.
    val backupMessageState = remember { mutableStateOf<String?>(null) }
    var backupMessage by backupMessageState
    val backupBusyState = remember { mutableStateOf(false) }
    var backupBusy by backupBusyState
    // The pending flag is read from RestoreSafetyGate once and then kept in step by the review
    // button and by settingsBackupAction.
    val restoreReviewPendingState = remember { mutableStateOf(RestoreSafetyGate.isPending(context)) }
    var restoreReviewPending by restoreReviewPendingState
    val encryptedExportState = remember { mutableStateOf<ByteArray?>(null) }
    var encryptedExport by encryptedExportState
    val encryptedImportState = remember { mutableStateOf<ByteArray?>(null) }
    var encryptedImport by encryptedImportState
    // Second half of export: the picker's callback takes the encrypted bytes that the passphrase
    // dialog left in encryptedExport.
    val createBackup = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        val bytes = encryptedExport
        // The holder is cleared before the write, so a cancelled picker (null uri) also drops the
        // bytes and a later export must encrypt again.
        encryptedExport = null
        if (uri != null && bytes != null) {
            backupScope.launch {
                backupBusy = true
                backupMessage = null
                try {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        // A null output stream leaves the elvis branch, whose error() throws, so
                        // the user sees "Could not open the selected file." from the catch below.
                        context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                            ?: error("Could not open the selected file.")
                    }
                    backupMessage = "Encrypted backup exported."
                } catch (error: Exception) {
                    // Exceptions without a message fall back to a generic text.
                    backupMessage = error.message ?: "Backup export failed."
                } finally {
                    backupBusy = false
                }
            }
        }
    }
    // First half of restore: a successful read stores the bytes and sets backupAction to
    // "restore", which opens the passphrase dialog.
    val openBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) backupScope.launch {
            // Read at most about 20 MB, off the main thread; larger files are rejected
            encryptedImport = try {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { input ->
                    val output = java.io.ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    var total = 0
                    // The loop stops once more than 20,000,000 bytes have been read. A file of
                    // exactly 20,000,000 bytes reaches end of stream and passes the check; one of
                    // 20,000,001 bytes ends the loop with total above the limit.
                    while (total <= 20_000_000) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        total += read
                    }
                    // When the limit is passed, require throws, the catch below turns that into
                    // null, and the message says the backup could not be read.
                    require(total <= 20_000_000)
                    output.toByteArray()
                } }
            } catch (_: Throwable) {
                // Any failure, including a null input stream or a too-large file, leaves
                // encryptedImport null.
                null
            }
            backupMessage = if (encryptedImport == null) "Could not read this backup." else null
            if (encryptedImport != null) backupAction = "restore"
        }
    }
    // runCatching turns a lookup failure into null, and a null or blank versionName becomes
    // "Unknown".
    val appVersion = remember(context) {
        runCatching {
            // Only this call is marked deprecated, so the warning is suppressed here alone.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Unknown"
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Settings") }) }
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            PrimaryTabRow(selectedTabIndex = selectedTab) {
                // Tab indices are 0 for License, 1 for Market data and 2 for About; the blocks
                // below test selectedTab against these numbers.
                listOf("License", "Market data", "About").forEachIndexed { index, title ->
                    Tab(selected = selectedTab == index, onClick = { selectedTab = index }) {
                        Text(title)
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
        if (selectedTab == 0) {
        // License Section
        Text("Licensing", style = MaterialTheme.typography.titleMedium)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no payload the card offers only import; with a payload it shows the ID and
                // status and offers a replacement.
                if (licenseState.payload == null) {
                    Text("No license installed.", color = MaterialTheme.colorScheme.error)
                    Button(
                        onClick = { showImportDialog = true },
                        enabled = !importing
                    ) { Text("Import license") }
                } else {
                    Text("License ID: ${licenseState.payload?.licenseId}")
                    Text("Status: ${if (licenseState.isValid) "Active" else "Inactive"}")
                    if (licenseState.error != null) {
                        Text("Error: ${licenseState.error}", color = MaterialTheme.colorScheme.error)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both import buttons are disabled while the view model reports an import
                        // in progress, so a second import cannot start on top of the first.
                        Button(
                            onClick = { showImportDialog = true },
                            enabled = !importing
                        ) { Text("Replace") }
                        // Activate shows only for an installed license that is not valid.
                        if (!licenseState.isValid) {
                            Button(onClick = { showActivateDialog = true }) { Text("Activate") }
                        }
                    }
                }
            }
        }

        if (importing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text("Importing and activating license\u2026")
        }
        importMessage?.let { Text(it) }

        // The error shows here only when no payload exists, because with a payload the card above
        // already shows it; this keeps it from showing twice.
        licenseState.error
            ?.takeIf { licenseState.payload == null }
            ?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }

        if (selectedTab == 1) {
        Text("Option market data", style = MaterialTheme.typography.titleMedium)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Alpaca option quote feed", style = MaterialTheme.typography.titleSmall)
                listOf(
                    "indicative" to "Indicative",
                    "opra" to "OPRA"
                ).forEach { (value, label) ->
                    Row {
                        // The choice is written to OptionDataFeed first, then to local state so
                        // the selection and help text update at once.
                        RadioButton(
                            selected = optionFeed == value,
                            onClick = {
                                OptionDataFeed.set(context, value)
                                optionFeed = value
                            }
                        )
                        Text(label, modifier = Modifier.padding(top = 12.dp))
                    }
                }
                // Any value other than "opra" gets the indicative explanation.
                Text(
                    when (optionFeed) {
                        "opra" -> "OPRA consolidated quotes require Alpaca data access. If access is unavailable, option snapshot requests fail; review Run History."
                        else -> "Indicative quotes are modified quotes and may differ from execution-quality OPRA data."
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        }

        // Tab 2 shows this security and backup block together with the About block that follows.
        if (selectedTab == 2) {
        Text("Security", style = MaterialTheme.typography.titleMedium)
        Card(modifier = Modifier.fillMaxWidth()) {
            Text(
                "Credentials are encrypted with an Android Keystore-backed key in this app's private storage. Copy operations can increase exposure; each sensitive action is audited without storing the secret.",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }

        Text("Portable backup", style = MaterialTheme.typography.titleMedium)
        Text(
            "Export accounts, lists, history, schedules, and broker credentials in one passphrase-encrypted file. " +
                "License activation stays on this device. Restored schedules start disabled for review.",
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                enabled = !backupBusy,
                onClick = { backupAction = "export" }
            ) { Text("Create encrypted backup") }
            // The picker accepts JSON and octet-stream types, while the export side saves its file
            // with a JSON type.
            OutlinedButton(
                enabled = !backupBusy,
                onClick = { openBackup.launch(arrayOf("application/json", "application/octet-stream")) }
            ) { Text("Choose backup") }
        }
        backupMessage?.let { Text(it) }
        // The flag comes from RestoreSafetyGate, so the warning comes back on the next visit until
        // the review button clears it.
        if (restoreReviewPending) {
            Text(
                "Restored data needs review. Trading, scanning, and account monitoring are paused.",
                color = MaterialTheme.colorScheme.error
            )
            // The button clears the gate in storage and the local flag together, so the warning
            // disappears at once.
            OutlinedButton(
                enabled = !backupBusy,
                onClick = {
                    RestoreSafetyGate.setPending(context, false)
                    restoreReviewPending = false
                    backupMessage = "Review complete. Enable only the schedules you intend to run."
                }
            ) { Text("Review imported schedules") }
        }
        }

        // Same tab index as the security block, so About is shown beneath it on the third tab.
        if (selectedTab == 2) {
        // About Section
        Text("About", style = MaterialTheme.typography.titleMedium)
        Text(
            "Options Wheelhouse v$appVersion",
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            "Stand-alone Android Port",
            style = MaterialTheme.typography.bodySmall
        )
        }
            }
        }
    }

    // The dialogs sit outside the Scaffold and show whenever their flag is set; each confirm hands
    // the value to the view model and then closes the dialog.
    if (showImportDialog) {
        ImportLicenseDialog(
            onDismiss = { showImportDialog = false },
            onConfirm = { blob ->
                viewModel.importLicense(blob)
                showImportDialog = false
            }
        )
    }

    if (showActivateDialog) {
        ActivateDeviceDialog(
            onDismiss = { showActivateDialog = false },
            onConfirm = { name ->
                viewModel.activateLicense(name)
                showActivateDialog = false
            }
        )
    }

    // Dismissing or cancelling clears the passphrase and any bytes already read, so a restore
    // needs the file to be chosen again.
    backupAction?.let { action ->
        val restoring = action == "restore"
        AlertDialog(
            onDismissRequest = {
                backupAction = null
                backupPassphrase = ""
                encryptedImport = null
            },
            title = { Text(if (restoring) "Restore encrypted backup" else "Encrypt portable backup") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The restore text states its effects in advance: local data is replaced and
                    // schedules stay off until reviewed.
                    Text(
                        if (restoring) {
                            "This replaces local accounts, lists, and history. Trading and scanner schedules will be disabled until reviewed. Enter the backup passphrase."
                        } else {
                            "Choose a passphrase of at least 12 characters. You need it to restore credentials on another device."
                        }
                    )
                    // Passphrase text is masked and kept in Compose state only until confirm
                    // clears it.
                    OutlinedTextField(
                        value = backupPassphrase,
                        onValueChange = { backupPassphrase = it },
                        label = { Text("Passphrase") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = backupPassphrase.length >= 12 && !backupBusy,
                    onClick = {
                        val password = backupPassphrase.toCharArray()
                        backupPassphrase = ""
                        backupAction = null
                        backupBusy = true
                        backupScope.launch {
                            // The passphrase becomes a CharArray before the field and dialog state
                            // are cleared, so the coroutine holds the only copy and the finally
                            // block zeroes it.
                            try {
                                // Restore passes the state holders themselves, so
                                // settingsBackupAction can update the message, busy flag, byte
                                // holders and review flag from inside the coroutine.
                                if (restoring) {
                                    // Restores through PortableRestoreCoordinator, which sets the
                                    // RestoreSafetyGate first and puts it back if the restore fails.
                                    settingsBackupAction(
                                        restoring = true,
                                        context = context,
                                        backup = backup,
                                        password = password,
                                        createBackup = createBackup,
                                        encryptedImport = encryptedImportState,
                                        restoreReviewPending = restoreReviewPendingState,
                                        backupMessage = backupMessageState,
                                        encryptedExport = encryptedExportState,
                                        backupBusy = backupBusyState,
                                    )
                                } else {
                                    // Encryption finishes before the picker opens; the encrypted
                                    // bytes wait in encryptedExport for the createBackup callback,
                                    // which does the write.
                                    val output = backup.export(password)
                                    encryptedExport = output
                                    // BASIC_ISO_DATE gives a compact year-month-day stamp plus the
                                    // offset, which becomes part of the suggested file name.
                                    val stamp = OffsetDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE)
                                    createBackup.launch("options-wheelhouse-encrypted-$stamp.owhbackup")
                                }
                            } catch (error: Exception) {
                                // On failure both byte holders are dropped, so no plaintext import
                                // or encrypted export stays behind for a later step.
                                backupMessage = error.message ?: "Backup operation failed."
                                encryptedExport = null
                                encryptedImport = null
                            } finally {
                                // The zeroing runs on success and failure alike. Busy drops here
                                // for export once the picker is launched, and the createBackup
                                // callback sets it again during the write.
                                password.fill('\u0000')
                                backupBusy = false
                            }
                        }
                    }
                ) { Text(if (restoring) "Replace and restore" else "Encrypt and save") }
            },
            dismissButton = {
                TextButton(onClick = {
                    backupAction = null
                    backupPassphrase = ""
                    encryptedImport = null
                }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Collects pasted license text. Its state starts empty each time the dialog enters composition,
 * and Import stays disabled while the text is blank.
 */
@Composable
fun ImportLicenseDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    var blob by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Import License") },
        text = {
            OutlinedTextField(
                value = blob,
                onValueChange = { blob = it },
                label = { Text("License blob (JSON)") },
                modifier = Modifier.fillMaxWidth().height(200.dp)
            )
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(blob) },
                enabled = blob.isNotBlank()
            ) { Text("Import") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

/**
 * Asks for a device name, starting from the device's model string, and passes whatever text is in
 * the field to onConfirm when Activate is pressed, even if empty.
 */
@Composable
fun ActivateDeviceDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    var deviceName by remember { mutableStateOf(android.os.Build.MODEL) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Activate Device") },
        text = {
            OutlinedTextField(
                value = deviceName,
                onValueChange = { deviceName = it },
                label = { Text("Device Name") },
                modifier = Modifier.fillMaxWidth()
            )
        },
        confirmButton = {
            Button(onClick = { onConfirm(deviceName) }) { Text("Activate") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
