/*
 * Shows the saved symbol lists and lets the user add or delete them. The screen builds its view
 * model from the app database's symbol list and account DAOs and collects its UI state. It then
 * shows a spinner, an empty message, a list of cards or an error text. Each card sends deletion
 * back to the view model through a callback. The add dialog sends a name and the parsed symbols to
 * saveList and is then hidden by clearing a local flag.
 */
package com.solmevio.optionswheelhouse.ui.lists

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.SymbolListEntity
import com.solmevio.optionswheelhouse.ui.components.doneKeyboardOptions
import com.solmevio.optionswheelhouse.ui.components.formKeyboardActions
import com.solmevio.optionswheelhouse.ui.components.nextKeyboardOptions

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SymbolListsScreen() {
    val context = LocalContext.current
    // The cast requires the application class to be OptionsWheelhouseApp; any other application
    // type throws ClassCastException at this line.
    val app = context.applicationContext as OptionsWheelhouseApp
    // viewModel() returns the existing instance for this owner when there is one, so the factory
    // and its two DAOs are used only when the view model is first created.
    val viewModel: SymbolListsViewModel = viewModel(
        factory = SymbolListsViewModel.Factory(
            app.database.symbolListDao(),
            app.database.accountDao()
        )
    )
    val uiState by viewModel.uiState.collectAsState()
    // The view model reads the lists once when created, so the screen asks again each time it is
    // shown to pick up lists published by a scanner in the background.
    LaunchedEffect(Unit) { viewModel.loadLists() }
    // Dialog visibility lives only in this composition; the floating button sets it and the
    // dialog's dismiss and save callbacks clear it.
    var showAddDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Symbol Lists") })
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddDialog = true }) {
                Icon(Icons.Default.Add, contentDescription = "Add Symbol List")
            }
        }
    ) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues)) {
            // Copying the delegated state into a local val lets each branch smart-cast to its
            // subtype and read lists, accountNames or message.
            when (val state = uiState) {
                is SymbolListsUiState.Loading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                }
                is SymbolListsUiState.Success -> {
                    // An empty Success result shows a centred message rather than an empty
                    // LazyColumn.
                    if (state.lists.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.Center) {
                            Text("No symbol lists defined.")
                        }
                    } else {
                        LazyColumn {
                            // The account name is looked up by sourceAccountId, so it is null when
                            // the list has no source account or when the id is missing from the
                            // map; SymbolListItem picks the fallback text for each case.
                            items(state.lists) { list ->
                                SymbolListItem(list, state.accountNames[list.sourceAccountId], onDelete = { viewModel.deleteList(it) })
                            }
                        }
                    }
                }
                is SymbolListsUiState.Error -> {
                    Text("Error: ${state.message}", color = androidx.compose.ui.graphics.Color.Red)
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold. On save, the list is passed to the view model
    // before the flag is cleared, so the dialog closes only after the save call has been made.
    if (showAddDialog) {
        SymbolListEditDialog(
            onDismiss = { showAddDialog = false },
            onSave = { name, symbols ->
                viewModel.saveList(name, symbols)
                showAddDialog = false
            }
        )
    }
}

/**
 * Draws one list as a card with its name, symbols, flags and a delete button. accountName only
 * matters for lists that have a scanType.
 */
@Composable
fun SymbolListItem(
    list: SymbolListEntity,
    accountName: String?,
    onDelete: (SymbolListEntity) -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = list.name, style = MaterialTheme.typography.titleMedium)
                // Symbols are joined with ", " and clipped to two lines, so long lists are cut off
                // on the card.
                Text(text = "Symbols: ${list.symbols.joinToString(", ")}", style = MaterialTheme.typography.bodySmall, maxLines = 2)
                if (list.isSystem) {
                    Text(text = "System generated", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }
                // Only scanner-produced lists show a source line. A null sourceAccountId marks a
                // legacy list and is shown in the error colour. A set id whose name was not found
                // shows "Account unavailable".
                if (list.scanType != null) {
                    val sourceText = if (list.sourceAccountId == null) {
                        "Legacy generated list: rerun this scanner before using it in a schedule."
                    } else {
                        "Source account: ${accountName ?: "Account unavailable"}"
                    }
                    Text(
                        text = sourceText,
                        color = if (list.sourceAccountId == null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The whole entity is passed back, so the caller decides how to delete it.
            IconButton(onClick = { onDelete(list) }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Collects a list name and comma-separated symbols. Both fields start empty each time the dialog
 * enters composition, because their state is remembered only while it is shown.
 */
@Composable
fun SymbolListEditDialog(
    onDismiss: () -> Unit,
    onSave: (name: String, symbols: List<String>) -> Unit
) {
    var name by remember { mutableStateOf("") }
    var symbolsText by remember { mutableStateOf("") } // Comma-separated symbols
    // A single keyboard-actions object is shared by both fields. Their Next and Done IME options
    // decide which action each field triggers.
    val keyboardActions = formKeyboardActions()

    // Save splits the text on commas, trims and uppercases each piece, and drops empty ones, so "
    // spy, ,qqq " becomes ["SPY", "QQQ"]. The name is passed exactly as typed. The button is
    // enabled only when both fields contain non-blank text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Symbol List") },
        text = {
            Column {
                TextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("List Name") },
                    keyboardOptions = nextKeyboardOptions(),
                    keyboardActions = keyboardActions,
                    modifier = Modifier.fillMaxWidth()
                )
                androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
                TextField(
                    value = symbolsText,
                    onValueChange = { symbolsText = it },
                    label = { Text("Symbols (comma-separated)") },
                    placeholder = { Text("e.g., SPY, QQQ, AAPL") },
                    keyboardOptions = doneKeyboardOptions(),
                    keyboardActions = keyboardActions,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val symbols = symbolsText.split(",").map { it.trim().uppercase() }.filter { it.isNotEmpty() }
                    onSave(name, symbols)
                },
                enabled = name.isNotBlank() && symbolsText.isNotBlank()
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
