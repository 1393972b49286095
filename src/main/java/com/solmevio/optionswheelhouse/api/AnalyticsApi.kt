package com.solmevio.optionswheelhouse.api

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Unit return discards the body; non-2xx responses still throw.
 */
interface AnalyticsApi {
    /** Submit a signed analytics report. */
    @POST("api/analytics/report")
    suspend fun report(@Body report: SignedAnalyticsReport)
}
