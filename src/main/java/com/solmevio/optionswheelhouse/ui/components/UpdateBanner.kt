/*
 * Shows a full-width banner only while the update state is UpdateAvailable, with the new version
 * name and at most two lines of release notes. The Update button opens the metadata's update URL
 * through an ACTION_VIEW intent started from the current context. A Dismiss button, which hands
 * off to the caller's onDismiss, appears only when the update is not forced. Any other state
 * renders nothing.
 */
package com.solmevio.optionswheelhouse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solmevio.optionswheelhouse.ui.UpdateState

@Composable
fun UpdateBanner(
    updateState: UpdateState,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The smart cast here is what allows metadata to be read, and every other state emits no UI at
    // all.
    if (updateState is UpdateState.UpdateAvailable) {
        val metadata = updateState.metadata
        
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all leftover width, so the buttons stay pinned
                // to the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Update Available: ${metadata.latestVersionName}",
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = metadata.releaseNotes,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2
                    )
                }
                
                // The handler is keyed on metadata and context, so it is rebuilt only when either
                // changes, such as when a newer version's metadata arrives.
                val onUpdateClick = remember(metadata, context) {
                    {
                        val intent = android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse(metadata.updateUrl)
                        )
                        context.startActivity(intent)
                    }
                }
                
                TextButton(onClick = onUpdateClick) {
                    Text("Update")
                }
                
                // When forceUpdate is true, Dismiss is hidden and Update is the only action left.
                if (!metadata.forceUpdate) {
                    TextButton(onClick = onDismiss) {
                        Text("Dismiss")
                    }
                }
            }
        }
    }
}
