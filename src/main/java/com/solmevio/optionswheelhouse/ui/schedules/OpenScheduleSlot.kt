/*
 * Describes an open schedule slot, with each time field optional.
 */
package com.solmevio.optionswheelhouse.ui.schedules

data class OpenScheduleSlot(
    val time: String? = null,
    val startTime: String? = null,
    val endTime: String? = null
)
