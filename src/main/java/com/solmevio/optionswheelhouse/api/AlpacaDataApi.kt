/*
 * Declares Retrofit suspend endpoints for stock bars, most-active screening, option snapshots and
 * latest quotes, so each call must run inside a coroutine. Each call returns its decoded response
 * type. Retrofit leaves out any query parameter whose value is null.
 */
package com.solmevio.optionswheelhouse.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface AlpacaDataApi {
    /**
     * Fetches bars for several symbols in one request; passing the pageToken from an earlier
     * response continues a paged result.
     */
    @GET("v2/stocks/bars")
    suspend fun getBatchStockBars(
        @Query("symbols") symbols: String,
        @Query("timeframe") timeframe: String = "1Day",
        @Query("start") start: String,
        @Query("end") end: String? = null,
        @Query("limit") limit: Int = 10000,
        @Query("adjustment") adjustment: String = "all",
        @Query("feed") feed: String = "iex",
        @Query("page_token") pageToken: String? = null
    ): AlpacaBatchStockBarsResponse

    /**
     * Single-symbol variant of the batch call; here end is required rather than optional.
     */
    @GET("v2/stocks/{symbol}/bars")
    suspend fun getStockBars(
        @Path("symbol") symbol: String,
        @Query("timeframe") timeframe: String,
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("limit") limit: Int = 10000,
        @Query("feed") feed: String = "iex",
        @Query("adjustment") adjustment: String = "all",
        @Query("page_token") pageToken: String? = null
    ): AlpacaStockBarsResponse

    @GET("v1beta1/screener/stocks/most-actives")
    suspend fun getMostActives(
        @Query("by") by: String = "trades",
        @Query("top") top: Int = 100
    ): AlpacaMostActivesResponse

    /**
     * Feed defaults to indicative, unlike the iex default used by the stock endpoints.
     */
    @GET("v1beta1/options/snapshots")
    suspend fun getOptionSnapshots(
        @Query("symbols") symbols: String,
        @Query("feed") feed: String = "indicative"
    ): AlpacaOptionSnapshotsResponse

    @GET("v2/stocks/quotes/latest")
    suspend fun getLatestStockQuotes(
        @Query("symbols") symbols: String,
        @Query("feed") feed: String = "iex"
    ): AlpacaStockQuotesResponse

    /**
     * Per-symbol form of the batch latest-quotes call, with the same iex default.
     */
    @GET("v2/stocks/{symbol}/quotes/latest")
    suspend fun getLatestStockQuote(
        @Path("symbol") symbol: String,
        @Query("feed") feed: String = "iex"
    ): AlpacaStockQuoteResponse
}
