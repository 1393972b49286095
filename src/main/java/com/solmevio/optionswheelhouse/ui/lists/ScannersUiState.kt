/*
 * Models the scanners screen as loading, a loaded list of schedules, or an error message.
 */
package com.solmevio.optionswheelhouse.ui.lists

import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity

sealed class ScannersUiState {
    object Loading : ScannersUiState()
    data class Success(val schedules: List<ScannerScheduleEntity>) : ScannersUiState()
    data class Error(val message: String) : ScannersUiState()
}
