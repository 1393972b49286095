/*
 * Lists broker accounts with their net premium totals and lets the user add or delete one.
 * AccountsScreen gets an AccountsViewModel built from the app's database, DAOs, vault manager and
 * TradingScheduler, collects its accounts and summaries, and draws one AccountItem per account.
 * Tapping a card hands that account's id to onOpenSchedules. AccountAddDialog keeps its own field
 * state and passes trimmed values up, after which the screen calls addAccount and closes the
 * dialog, while Delete goes straight to deleteAccount.
 */
package com.solmevio.optionswheelhouse.ui.accounts

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.ui.components.doneKeyboardOptions
import com.solmevio.optionswheelhouse.ui.components.formKeyboardActions
import com.solmevio.optionswheelhouse.ui.components.nextKeyboardOptions
import com.solmevio.optionswheelhouse.workers.TradingScheduler
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountsScreen(onOpenSchedules: (accountId: String) -> Unit) {
    val context = LocalContext.current
    // The application object must be OptionsWheelhouseApp for this cast to succeed, and it
    // supplies the database and vault manager that the view model is built from.
    val app = context.applicationContext as OptionsWheelhouseApp
    // The factory's arguments are only used when the ViewModel is first created; later
    // recompositions reuse that instance.
    val viewModel: AccountsViewModel = viewModel(
        factory = AccountsViewModel.Factory(
            app.database.accountDao(),
            app.database.vaultDao(),
            app.database.premiumLedgerDao(),
            app.vaultManager,
            app.database,
            TradingScheduler(app.applicationContext)
        )
    )
    // collectAsState is called without an initial value, which means accounts and summaries are
    // StateFlows read at their current value.
    val accounts by viewModel.accounts.collectAsState()
    // Summaries map account ids to totals, and each row looks up its own below.
    val summaries by viewModel.summaries.collectAsState()
    // The view model reads accounts and the premium ledger once per refresh, so the screen asks
    // again each time it is shown to pick up premium booked in the background.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // This flag is held in remember rather than rememberSaveable, so an open dialog closes if the
    // activity is recreated.
    var showAddDialog by remember { mutableStateOf(false) }

    // The floating button only flips showAddDialog; the dialog itself is composed at the end of
    // this function.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Accounts") }) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showAddDialog = true },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text("Add account") }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding)) {
            // The placeholder is an extra item, so it vanishes as soon as the first account is
            // emitted.
            if (accounts.isEmpty()) {
                item {
                    Text(
                        text = "No accounts yet. Add an Alpaca account to start.",
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
            // Rows are keyed by account id, so each row keeps its place and state when an account
            // is added or deleted.
            items(accounts, key = { it.id }) { account ->
                AccountItem(
                    account = account,
                    summary = summaries[account.id],
                    onOpen = { onOpenSchedules(account.id) },
                    onDelete = { viewModel.deleteAccount(account) }
                )
            }
        }
    }

    // The dialog is drawn after the Scaffold so it overlays the whole screen; dismissing or saving
    // removes it from composition, which drops the typed name, key and secret.
    if (showAddDialog) {
        AccountAddDialog(
            onDismiss = { showAddDialog = false },
            onSave = { name, key, secret, environment ->
                viewModel.addAccount(name, key, secret, environment)
                showAddDialog = false
            }
        )
    }
}

/**
 * A stateless card: the whole card opens the account, while the Delete button takes its own click
 * and does not open it.
 */
@Composable
fun AccountItem(
    account: AccountEntity,
    summary: AccountsViewModel.AccountSummary?,
    onOpen: () -> Unit,
    onDelete: () -> Unit
) {
    // clickable comes after padding, so the 8 dp margin around the card lies outside the tap area.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable(onClick = onOpen)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = account.name, style = MaterialTheme.typography.titleMedium)
                // Any environment other than "paper" reads as Live.
                Text(
                    text = if (account.environment == "paper") "Paper" else "Live",
                    style = MaterialTheme.typography.bodySmall
                )
                // Only keyHint is shown here; the key and secret themselves are never displayed on
                // this card.
                Text(text = "Key ${account.keyHint}", style = MaterialTheme.typography.bodySmall)
                // Summaries arrive just after the accounts, so a missing one reads as zero.
                Text(
                    text = "Net premium all time: ${formatPremium(summary?.netPremiumAllTime ?: 0.0)}",
                    style = MaterialTheme.typography.bodySmall
                )
                // Both totals go through formatPremium, so a missing summary shows "$0.00" and
                // -3.2 shows "-$3.20".
                Text(
                    text = "Net premium today: ${formatPremium(summary?.netPremiumToday ?: 0.0)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Delete acts on the first tap, since the screen passes deleteAccount directly.
            TextButton(onClick = onDelete) { Text("Delete") }
        }
    }
}

/**
 * Dollars with two decimals and the sign in front, e.g. -12.5 gives "-$12.50".
 */
fun formatPremium(amount: Double): String =
    (if (amount < 0) "-$" else "$") + String.format(Locale.US, "%.2f", kotlin.math.abs(amount))

/**
 * The four fields live in remember state only while the dialog is shown, so they start empty, with
 * environment on "paper", every time it opens.
 */
@Composable
fun AccountAddDialog(
    onDismiss: () -> Unit,
    onSave: (name: String, key: String, secret: String, environment: String) -> Unit
) {
    var name by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }
    // Starting on paper means a live account is only created when Live is picked explicitly.
    var environment by remember { mutableStateOf("paper") }
    val keyboardActions = formKeyboardActions()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Account") },
        text = {
            Column {
                TextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    keyboardOptions = nextKeyboardOptions(),
                    keyboardActions = keyboardActions,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                TextField(
                    value = key,
                    onValueChange = { key = it },
                    label = { Text("API key") },
                    keyboardOptions = nextKeyboardOptions(),
                    keyboardActions = keyboardActions,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // PasswordVisualTransformation only masks what is drawn; the state and the value
                // passed to onSave are the plain text.
                TextField(
                    value = secret,
                    onValueChange = { secret = it },
                    label = { Text("Secret") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = doneKeyboardOptions(),
                    keyboardActions = keyboardActions,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // environment only ever holds "paper" or "live", the two values these buttons set,
                // and AccountItem treats anything but "paper" as Live.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = environment == "paper", onClick = { environment = "paper" })
                    Text("Paper")
                    Spacer(modifier = Modifier.width(16.dp))
                    RadioButton(selected = environment == "live", onClick = { environment = "live" })
                    Text("Live")
                }
            }
        },
        confirmButton = {
            // Keys are saved as typed apart from surrounding blanks.
            Button(
                onClick = { onSave(name.trim(), key.trim(), secret.trim(), environment) },
                enabled = name.isNotBlank() && key.isNotBlank() && secret.isNotBlank()
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
