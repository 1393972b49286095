/*
 * Builds a timestamped list from the broker client's ten most-active symbols. Any failure,
 * including an empty reply, becomes an error result rather than a thrown exception.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.Instant
import java.util.concurrent.CancellationException

/** Generates a list of the most active stock symbols */
class MostActiveListGenerator(private val client: BrokerClient) : ListGenerator {
    override val id = "most-active"
    override val name = "Most-Active List Generator"
    override val description = "Generates a list of the top 10 most active symbols."

    override val requiredProductId = "scan:most-active"

    override suspend fun generate(
        accountId: String,
        parameters: Map<String, String>
    ): ListGeneratorResult {
        return try {
            val mostActive = client.getMostActiveSymbols(limit = 10)
            if (mostActive.isEmpty()) {
                throw IllegalArgumentException("Alpaca returned no most-active symbols.")
            }

            // The id carries the epoch second, so lists generated in different seconds get
            // distinct ids.
            ListGeneratorResult(
                id = "$id-${Instant.now().epochSecond}",
                name = "$name - ${GeneratedListPublisher.dateStamp(Instant.now().toString())}",
                symbols = mostActive,
                scanType = id
            )
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it is not swallowed into an error result.
            if (e is CancellationException) throw e
            ListGeneratorResult(
                id = "error",
                name = "Error",
                symbols = emptyList(),
                scanType = id,
                error = e.message
            )
        }
    }
}
