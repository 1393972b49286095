/*
 * Finds the next instant after now during a weekday market session, stepping through 30-second
 * slots that start 12 seconds past the MarketSchedule open time; contains defers to
 * MarketSchedule.isOpen.
 */
package com.solmevio.optionswheelhouse.workers

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime

object AccountMonitorWindow {
    private val start: LocalTime = MarketSchedule.open
    private val end: LocalTime = MarketSchedule.close

    fun contains(now: Instant): Boolean = MarketSchedule.isOpen(now)

    fun next(now: Instant): Instant {
        val eastern = now.atZone(MarketSchedule.zone)
        // Scanning eight days reaches a weekday even when now falls on a Friday evening.
        repeat(8) { offset ->
            val date = eastern.toLocalDate().plusDays(offset.toLong())
            if (date.dayOfWeek !in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) {
                var candidate = ZonedDateTime.of(date, start, MarketSchedule.zone).withSecond(12)
                while (candidate.toLocalTime() < end) {
                    if (candidate.toInstant().isAfter(now)) return candidate.toInstant()
                    candidate = candidate.plusSeconds(30)
                }
            }
        }
        error("Could not find the next account monitor window")
    }
}
