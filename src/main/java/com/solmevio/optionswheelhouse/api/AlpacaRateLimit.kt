/*
 * Keeps a per-host request budget read from Alpaca rate-limit headers, and the OkHttp interceptor
 * fails requests before sending while that budget is spent. Each response refreshes the shared map
 * entry for its host.
 */
package com.solmevio.optionswheelhouse.api

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

import okhttp3.Interceptor
import okhttp3.Response

object AlpacaRateLimit {
    private val budgets = ConcurrentHashMap<String, Budget>()

    val interceptor = Interceptor { chain ->
        val host = chain.request().url.host
        val now = Instant.now().epochSecond
        // Blocks only while nothing remains and the reset is still ahead; after the reset,
        // requests pass and refresh the budget.
        budgets[host]?.takeIf { it.remaining <= 0 && it.resetEpochSeconds > now }?.let {
            throw AlpacaRateLimitExceededException(
                "Alpaca request budget is exhausted until ${Instant.ofEpochSecond(it.resetEpochSeconds)}.",
            )
        }
        chain.proceed(chain.request()).also { response -> update(host, response) }
    }

    private fun update(host: String, response: Response) {
        val remaining = response.header("x-ratelimit-remaining")?.toIntOrNull()
        if (remaining == null && response.code != 429) return
        // A 429 means zero remaining, even with no header.
        val normalizedRemaining = if (response.code == 429) 0 else remaining!!
        val now = Instant.now().epochSecond
        // A missing or past reset becomes now plus 60, e.g. 1000 gives 1060.
        val reset = response.header("x-ratelimit-reset")?.toLongOrNull()?.takeIf { it > now } ?: (now + 60)
        budgets[host] = Budget(
            remaining = normalizedRemaining,
            resetEpochSeconds = reset,
        )
    }

    private data class Budget(
        val remaining: Int,
        val resetEpochSeconds: Long,
    )
}
