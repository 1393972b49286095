/*
 * Checks for a newer app build and exposes the outcome as an UpdateState flow that starts at Idle.
 * It fetches metadata and compares its latestVersionCode with the installed version code.
 * UpdateAvailable is published only after the update URL passes UpdateLinkPolicy; other failures
 * become Error.
 */
package com.solmevio.optionswheelhouse.ui

import android.content.Context
import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solmevio.optionswheelhouse.api.UpdateApi
import com.solmevio.optionswheelhouse.api.UpdateLinkPolicy

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UpdateViewModel(
    private val updateApi: UpdateApi,
    private val context: Context
) : ViewModel() {
    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val updateState: StateFlow<UpdateState> = _updateState

    fun checkForUpdates() {
        viewModelScope.launch {
            try {
                val metadata = updateApi.getUpdateMetadata(System.currentTimeMillis())
                val currentVersionCode = getCurrentVersionCode()
                // The comparison is strict: latest 42 against installed 41 offers an update, while
                // 42 against 42 reports UpToDate.
                if (metadata.latestVersionCode > currentVersionCode) {
                    UpdateLinkPolicy.requireTrusted(metadata.updateUrl)
                    _updateState.value = UpdateState.UpdateAvailable(metadata)
                } else {
                    _updateState.value = UpdateState.UpToDate
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that clearing viewModelScope stops the coroutine
                // instead of showing as an error.
                if (e is CancellationException) throw e
                _updateState.value = UpdateState.Error(e.message ?: "Failed to check for updates")
            }
        }
    }

    private fun getCurrentVersionCode(): Long {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
            // A lookup failure yields 0, so any positive latestVersionCode then counts as an
            // update.
            0
        }
    }
}
