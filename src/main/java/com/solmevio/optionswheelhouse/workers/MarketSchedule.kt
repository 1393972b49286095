/*
 * Checks whether an instant falls in New York regular trading hours and computes the next run time
 * for one-time and interval schedules. isOpen tests weekdays from 09:30 up to 16:00 Eastern, and
 * validateTime rejects entered times outside that window. nextOnce and nextInterval both scan up
 * to nine calendar days from the current Eastern date. They skip weekends and any day whose index
 * is not in the given list, and return null when nothing qualifies.
 */
package com.solmevio.optionswheelhouse.workers

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

object MarketSchedule { val zone: ZoneId = ZoneId.of("America/New_York")
 val open: LocalTime = LocalTime.of(9, 30)
 val close: LocalTime = LocalTime.of(16, 0)

 /**
  * The window is half-open, so 09:30 counts as open and 16:00 as closed; holidays are not
  * excluded.
  */
 fun isOpen(now: Instant): Boolean {
  val eastern = now.atZone(zone)
  return eastern.dayOfWeek !in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
   && !eastern.toLocalTime().isBefore(open) && eastern.toLocalTime().isBefore(close) }

 /**
  * A null result means the time is valid; otherwise the result is the message to show.
  */
 fun validateTime(value: String?): String? {
  val time = runCatching { LocalTime.parse(value) }.getOrNull() ?: return "Enter a valid time in HH:mm format."
  return if (time < open || time >= close) "Trading schedules must be between 09:30 and 15:59 Eastern market time." else null }

 fun nextOnce(now: Instant, time: String, days: List<Int>): Instant? {
  val targetTime = runCatching { LocalTime.parse(time) }.getOrNull() ?: return null
  if (validateTime(time) != null || days.isEmpty()) return null
  val marketNow = now.atZone(zone)
  // Days 0 to 8 cover more than a full week, so any listed weekday comes up at least once in the
  // scan.
  for (i in 0..8) {
   val date = marketNow.toLocalDate().plusDays(i.toLong())
   val candidate = date.atTime(targetTime).atZone(zone)
   if (date.dayOfWeek in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) continue
   // The slot for today is taken only when it is strictly after now; otherwise the loop moves on
   // to a later listed day.
   if (date.scheduleDayIndex() in days && candidate.toInstant().isAfter(now)) return candidate.toInstant() }
  return null }

 fun nextInterval(
  now: Instant,
  intervalMinutes: Int,
  startTime: String?,
  endTime: String?,
  days: List<Int>
 ): Instant? {
  if (intervalMinutes <= 0 || days.isEmpty()) return null
  // Missing bounds default to the session edges, and both bounds are then clamped to the session.
  val configuredStart = runCatching { LocalTime.parse(startTime ?: "09:30") }.getOrNull() ?: return null
  val configuredEnd = runCatching { LocalTime.parse(endTime ?: "16:00") }.getOrNull() ?: return null
  val start = maxOf(configuredStart, open)
  val end = minOf(configuredEnd, close)
  if (start >= end) return null
  val marketNow = now.atZone(zone)
  for (i in 0..8) {
   val date = marketNow.toLocalDate().plusDays(i.toLong())
   if (date.dayOfWeek in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) || date.scheduleDayIndex() !in days) continue
   val first = date.atTime(start).atZone(zone)
   val endAt = date.atTime(end).atZone(zone)
   var candidate = first
   if (!candidate.toInstant().isAfter(now)) {
    // Advance to the next interval boundary after the current time.
    val elapsed = Duration.between(first, marketNow).toMinutes().coerceAtLeast(0)
    candidate = first.plusMinutes((elapsed / intervalMinutes + 1) * intervalMinutes.toLong())
   }
   // When the next boundary reaches the end time, the loop tries the next listed day.
   if (candidate.isBefore(endAt)) return candidate.toInstant()
  }
  return null
 }

 // Sunday is 0, Monday through Saturday are 1 to 6.
 private fun LocalDate.scheduleDayIndex(): Int = if (dayOfWeek == DayOfWeek.SUNDAY) 0 else dayOfWeek.value }
