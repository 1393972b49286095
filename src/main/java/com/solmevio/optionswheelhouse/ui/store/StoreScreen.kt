/*
 * Renders the store and license screen. It gets a StoreViewModel built from the application's
 * license manager, collects its UI state, and shows a spinner, an error with a retry button, or
 * the product catalogue. License JSON reaches the view model's importLicense from a file chosen
 * with the system content picker or from text pasted into a dialog, and this screen does not parse
 * it. In the success state, StoreContent groups products into titled sections under a
 * LicenseStatusCard, and each ProductCard shows either a Licensed tag or a price with a button
 * that opens a checkout page in the browser.
 */
package com.solmevio.optionswheelhouse.ui.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.licensing.ProductRegistry
import com.solmevio.optionswheelhouse.licensing.ProductRegistry.ProductType

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreScreen() {
    val context = LocalContext.current
    // The cast throws ClassCastException if the manifest's application class is not
    // OptionsWheelhouseApp, so this screen depends on that class supplying licenseManager.
    val app     = context.applicationContext as OptionsWheelhouseApp
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // factory only runs on first creation and the view model survives recomposition and
    // configuration changes.
    val vm: StoreViewModel = viewModel(
        factory = StoreViewModel.Factory(app.licenseManager)
    )
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background show up when the screen returns.
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Plain remember keeps these values across recompositions but not across a configuration
    // change, so an open dialog and its typed text are lost on rotation.
    var showPasteDialog by remember { mutableStateOf(false) }
    var licenseText     by remember { mutableStateOf("") }

    // File picker for a license JSON file
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { u ->
            context.contentResolver.openInputStream(u)
                ?.bufferedReader()?.use { it.readText() }
                ?.let { vm.importLicense(it) }
        }
    }

    // Paste dialog
    if (showPasteDialog) {
        // Cancel and an outside tap only hide the dialog and leave licenseText as typed, so it
        // reappears on the next open. Only Import clears it, after handing the text to the view
        // model.
        AlertDialog(
            onDismissRequest = { showPasteDialog = false },
            confirmButton = {
                Button(onClick = {
                    vm.importLicense(licenseText)
                    showPasteDialog = false
                    licenseText = ""
                }) { Text("Import") }
            },
            dismissButton = {
                TextButton(onClick = { showPasteDialog = false }) { Text("Cancel") }
            },
            title = { Text("Paste License JSON") },
            text  = {
                OutlinedTextField(
                    value         = licenseText,
                    onValueChange = { licenseText = it },
                    modifier      = Modifier.fillMaxWidth().height(200.dp),
                    placeholder   = { Text("License JSON") },
                )
            }
        )
    }

    // Each state's container applies the Scaffold padding, so content starts below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Store & License") },
                actions = {
                    IconButton(onClick = { showPasteDialog = true }) {
                        Icon(Icons.Default.ContentPaste, contentDescription = "Paste license")
                    }
                    IconButton(onClick = { filePicker.launch("application/json") }) {
                        // The picker is filtered to JSON files. If the user backs out, the
                        // callback gets a null uri and nothing is imported. If openInputStream
                        // returns null, the safe calls skip the import as well.
                        Icon(Icons.Default.FileOpen, contentDescription = "Import license file")
                    }
                }
            )
        }
    ) { padding ->
        when (val s = state) {
            is StoreUiState.Loading -> Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }

            is StoreUiState.Error -> Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The message comes straight from the Error state. Retry asks the view model to
                // reload rather than re-importing anything.
                Text("Error: ${s.message}", color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(16.dp))
                Button(onClick = { vm.refresh() }) { Text("Retry") }
            }

            is StoreUiState.Success -> StoreContent(
                state  = s,
                paddingValues = padding,
                onPurchase = { product ->
                    // Open the checkout page in the browser
                    val url = "https://store.example/checkout.html?product=${product.id}"
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                },
            )
        }
    }
}

/**
 * Lays out the success state as one scrolling list: the status card first, then one titled section
 * per product type, with the owner flag or a matching module granting each product its Licensed
 * status.
 */
@Composable
fun StoreContent(
    state: StoreUiState.Success,
    paddingValues: PaddingValues,
    onPurchase: (ProductRegistry.Product) -> Unit,
) {
    // The Scaffold padding is applied outside the scrolling area, while the 16 dp content padding
    // scrolls with the items.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // ── License status banner ──────────────────────────────────────────
        item {
            LicenseStatusCard(state)
        }

        // ── Sections ───────────────────────────────────────────────────────
        listOf(
            ProductType.STRATEGY to "Strategies",
            ProductType.SCAN     to "Scanners",
            ProductType.CAPACITY to "Capacity & Accounts",
            ProductType.SERVICE  to "Services",
        ).forEach { (type, label) ->
            val products = state.products.filter { it.type == type }
            // A type with no products gets neither a header nor items. Section order follows the
            // pair list, products keep their order from state.products, and products of any other
            // type are never shown.
            if (products.isNotEmpty()) {
                item {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
                // With isOwner set, every product shows as Licensed whatever its id. Otherwise
                // hasModule must accept this product's id.
                items(products) { product ->
                    ProductCard(
                        product     = product,
                        isLicensed  = state.entitlements.hasModule(product.id)
                                      || state.entitlements.isOwner,
                        onPurchase  = { onPurchase(product) }
                    )
                }
            }
        }
    }
}

/**
 * Summarises the license: validity picks the card colour and icon, the heading text, and whether
 * the entitlement details appear.
 */
@Composable
fun LicenseStatusCard(state: StoreUiState.Success) {
    // A valid license uses the primary container colour. Anything else uses the error container.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (state.licenseValid)
                MaterialTheme.colorScheme.primaryContainer
            else
                MaterialTheme.colorScheme.errorContainer
        )
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (state.licenseValid) Icons.Default.VerifiedUser else Icons.Default.Info,
                    contentDescription = null
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = when {
                        // The owner check comes before validity, so an owner sees the owner
                        // heading even while licenseValid is false. In that case the card still
                        // uses the error colour and hides the entitlement lines.
                        state.entitlements.isOwner -> "Owner License Active"
                        state.licenseValid         -> "License Active"
                        else                       -> "No Active License"
                    },
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // Any licenseError is shown whether or not the license is valid, so a message can
            // appear under "License Active".
            state.licenseError?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            if (state.licenseValid) {
                Spacer(Modifier.height(8.dp))
                Text("Entitlements:", style = MaterialTheme.typography.labelLarge)
                // A null dailyCredits is shown as "Unlimited", not as a number.
                Text("• Daily Credits: ${state.entitlements.dailyCredits ?: "Unlimited"}",
                    style = MaterialTheme.typography.bodySmall)
                // Shows the shortest allowed interval. For example, intervals of 60 and 15 show
                // "15 minutes", and an empty list falls back to 30.
                Text("• Min Interval: ${state.entitlements.allowedIntervals.minOrNull() ?: 30} minutes",
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Draws one product with its name, its description, and either a Licensed tag or a price with a
 * purchase button. The caller supplies the licensed flag and the purchase action.
 */
@Composable
fun ProductCard(
    product: ProductRegistry.Product,
    isLicensed: Boolean,
    onPurchase: () -> Unit
) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = product.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // A licensed product shows the tag in place of its price, so owners never see
                // prices.
                if (isLicensed) {
                    Text("Licensed",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary)
                } else {
                    // Zero cents shows "Free"; otherwise dollars and two-digit cents, e.g. 1999
                    // shows "$19.99" and 2900 shows "$29.00".
                    Text(
                        if (product.priceCents == 0) "Free"
                        else "$${product.priceCents / 100}.${"%02d".format(product.priceCents % 100)}",
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(product.description, style = MaterialTheme.typography.bodyMedium)
            // The purchase button only appears for unlicensed products and sits at the right end
            // of the card. Tapping it runs the onPurchase lambda passed down from StoreScreen.
            if (!isLicensed) {
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick  = onPurchase,
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text("Get Access →")
                }
            }
        }
    }
}
