/*
 * Shows the analytics consent screen and reads its state from the reporter held by the application
 * object. The screen collects the reporter's state flow, so its switch and status lines redraw
 * whenever that state changes. Turning the switch on first calls setConsent and then starts
 * reportNow on an IO coroutine, while turning it off only calls setConsent.
 */
package com.solmevio.optionswheelhouse.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnalyticsScreen() {
    val context = LocalContext.current
    // The cast only works when the app's Application class is OptionsWheelhouseApp, and it throws
    // otherwise.
    val app = context.applicationContext as OptionsWheelhouseApp
    // Collection runs only while the lifecycle is at least STARTED, and each new state value
    // recomposes the screen.
    val state by app.analyticsReporter.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Analytics") },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Anonymous aggregate reporting", style = MaterialTheme.typography.titleMedium)
            Text(
                "Reports platform, account counts, and run outcomes. Broker credentials, symbols, orders, and personal data are never included.",
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Share aggregate metrics")
                // The switch shows state.consent and does not hold its own value, so it moves only
                // after setConsent updates the reporter's state.
                Switch(
                    checked = state.consent,
                    onCheckedChange = { enabled ->
                        app.analyticsReporter.setConsent(enabled)
                        if (enabled) {
                            // setConsent runs first, so reportNow already sees consent on. This
                            // scope is not tied to the composition, so a started report keeps
                            // running after the screen is left.
                            CoroutineScope(Dispatchers.IO).launch {
                                app.analyticsReporter.reportNow()
                            }
                        }
                    },
                )
            }

            // This line is hidden while lastReportedAt is null, and the value is shown through its
            // string form.
            state.lastReportedAt?.let {
                Text("Last reported: $it", style = MaterialTheme.typography.bodySmall)
            }
            // The failure text appears only while lastError is non-null.
            state.lastError?.let {
                Text(
                    "Last report failed: $it",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
