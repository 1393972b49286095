package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.abs

// Days between the expiration and a 35-day target; null if the date can't be parsed.
fun fadeDteDistance(expirationDate: String, now: Instant): Double? {
    val expiration = runCatching {
        // Expects an ISO yyyy-MM-dd date, taken as midnight UTC.
        LocalDate.parse(expirationDate).atStartOfDay().toInstant(ZoneOffset.UTC)
    }.getOrNull() ?: return null
    val dte = (expiration.toEpochMilli() - now.toEpochMilli()) / (1000.0 * 60 * 60 * 24)
    // Past expirations give negative dte; abs still yields distance, e.g. 40 days gives 5.0.
    return abs(dte - 35.0)
}
