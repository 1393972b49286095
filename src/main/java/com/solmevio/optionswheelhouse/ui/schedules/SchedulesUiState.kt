/*
 * Two-state screen model: Loading carries nothing, and Success carries the schedule list that
 * SchedulesScreen renders.
 */
package com.solmevio.optionswheelhouse.ui.schedules

import com.solmevio.optionswheelhouse.db.ScheduleEntity

/**
 * The screen starts at Loading and moves to Success once the schedules are read.
 */
sealed class SchedulesUiState {
    object Loading : SchedulesUiState()
    data class Success(val schedules: List<ScheduleEntity>) : SchedulesUiState()
}
