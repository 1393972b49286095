/*
 * Holds the id, name, time text and kind of one schedule conflict.
 */
package com.solmevio.optionswheelhouse.ui.schedules

data class ConflictInfo(
    val scheduleId: String,
    val name: String,
    val at: String,
    val kind: String = "strategy"
)
