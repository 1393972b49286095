/*
 * Outcomes of an update check: not yet run, current, a newer build with its metadata, or a failure
 * message.
 */
package com.solmevio.optionswheelhouse.ui

import com.solmevio.optionswheelhouse.api.UpdateMetadata

sealed class UpdateState {
    object Idle : UpdateState()
    object UpToDate : UpdateState()
    data class UpdateAvailable(val metadata: UpdateMetadata) : UpdateState()
    data class Error(val message: String) : UpdateState()
}
