/*
 * Performs one backup step chosen by restoring: a restore consumes the pending imported bytes,
 * restores them with the passphrase and flags a review, while an export encrypts the data and
 * opens a document picker. Each path sets a message, overwrites the passphrase with zero chars and
 * clears the busy flag once it succeeds or fails with an Exception.
 */
package com.solmevio.optionswheelhouse.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.solmevio.optionswheelhouse.security.PortableBackup
import com.solmevio.optionswheelhouse.security.PortableRestoreCoordinator
import com.solmevio.optionswheelhouse.security.RestoreSafetyGate

// Runs one backup restore or export with the given passphrase, then clears the passphrase.
internal suspend fun settingsBackupAction(
    restoring: Boolean,
    context: Context,
    backup: PortableBackup,
    password: CharArray,
    createBackup: ManagedActivityResultLauncher<String, Uri?>,
    encryptedImport: MutableState<ByteArray?>,
    restoreReviewPending: MutableState<Boolean>,
    backupMessage: MutableState<String?>,
    encryptedExport: MutableState<ByteArray?>,
    backupBusy: MutableState<Boolean>
) {
    if (restoring) {
        val encrypted = encryptedImport.value
        // The import slot is cleared before restoring, so the same bytes cannot be restored twice;
        // if it was already null, requireNotNull throws and the failure branch reports it.
        encryptedImport.value = null
        runCatching {
            val count = PortableRestoreCoordinator.restore(
                context = context,
                backup = backup,
                bytes = requireNotNull(encrypted),
                passphrase = password
            )
            // Only reached when restore returns, so a failed restore leaves this flag to the
            // safety gate check below.
            restoreReviewPending.value = true
            "$count account(s) restored. Review accounts and enable schedules when ready."
        }.onSuccess { message ->
            backupMessage.value = message
            password.fill('\u0000')
            backupBusy.value = false
        }.onFailure {
            // Only Exceptions are handled; any other Throwable is rethrown before the cleanup
            // lines run.
            if (it !is Exception) throw it
            // Review stays required if the safety gate still reports a pending restore.
            restoreReviewPending.value = RestoreSafetyGate.isPending(context)
            backupMessage.value =
                "Restore failed. Check the file and passphrase; local data is unchanged."
            password.fill('\u0000')
            backupBusy.value = false
        }
    } else {
        runCatching { backup.export(password) }.onSuccess { bytes ->
            encryptedExport.value = bytes
            // The picker opens only for non-null bytes; a null export gets the error message
            // instead.
            encryptedExport.value?.let {
                createBackup.launch("options-wheelhouse-android-backup.json")
            } ?: run { backupMessage.value = "Could not create encrypted backup." }
            password.fill('\u0000')
            backupBusy.value = false
        }.onFailure {
            if (it !is Exception) throw it
            encryptedExport.value = null
            backupMessage.value = "Could not create encrypted backup."
            password.fill('\u0000')
            backupBusy.value = false
        }
    }
}
