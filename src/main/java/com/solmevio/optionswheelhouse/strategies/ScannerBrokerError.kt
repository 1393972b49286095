/*
 * Classifies broker exceptions: isRateLimit accepts the Alpaca rate-limit exception or any HTTP
 * 429, while category reads only the HTTP status code, so non-HTTP errors become
 * broker_request_failed.
 */
package com.solmevio.optionswheelhouse.strategies

import com.solmevio.optionswheelhouse.api.AlpacaRateLimitExceededException
import retrofit2.HttpException

internal object ScannerBrokerError {
    fun isRateLimit(error: Exception): Boolean =
        error is AlpacaRateLimitExceededException ||
            (error as? HttpException)?.code() == 429

    fun category(error: Exception): String {
        val code = (error as? HttpException)?.code()
        return when {
            code == 401 || code == 403 -> "credentials_or_entitlement"
            code == 429 -> "rate_limit"
            // A null code fails this range test; for example, a 503 maps here.
            code in 500..599 -> "market_data_unavailable"
            else -> "broker_request_failed"
        }
    }
}
