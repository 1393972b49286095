/*
 * Saves the encrypted export bytes to the picked document URI, holding the busy flag during the
 * write and setting a result message.
 */
package com.solmevio.optionswheelhouse.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// Writes the encrypted backup to the chosen document and reports the outcome.
internal suspend fun settingsBackupWrite(
    backupBusy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    backupMessage: MutableState<String>
) {
    backupBusy.value = true
    val result = runCatching {
        // A null stream becomes a thrown error, so it ends in the same failure message.
        context.contentResolver.openOutputStream(uri)
            ?.use { it.write(bytes) }
            ?: error("Cannot open backup destination.")
        "Encrypted backup saved. Keep the passphrase separately."
    }
    backupMessage.value = result.getOrDefault("Could not save the backup.")
    backupBusy.value = false
}
