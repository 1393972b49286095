/*
 * Retrofit endpoint fetching update metadata, passing the caller's request time in milliseconds as
 * a query parameter.
 */
package com.solmevio.optionswheelhouse.api

import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateApi {
    @GET("app-update.json")
    suspend fun getUpdateMetadata(
        @Query("check") requestTimeMillis: Long
    ): UpdateMetadata
}
