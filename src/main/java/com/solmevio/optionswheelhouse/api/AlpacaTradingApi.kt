/*
 * Declares the Alpaca trading endpoints as Retrofit suspend functions, so each call must run in a
 * coroutine and returns the deserialized body or throws when the request fails. The contract and
 * activity endpoints are paged: the first call leaves pageToken null, and the caller passes back
 * the token from the previous page to get the next. Default arguments fill in the usual filters,
 * and a null query value such as the contract type is left out of the request.
 */
package com.solmevio.optionswheelhouse.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Alpaca Trading API — broker/trading surface. */
interface AlpacaTradingApi {
    /** Option contracts for the (underlying, right, expiry-window, strike-window), paginated with page_token. */
    @GET("options/contracts")
    suspend fun getOptionContracts(
        @Query("underlying_symbols") underlying: String,
        @Query("type") type: String?,
        @Query("status") status: String = "active",
        @Query("expiration_date_gte") expirationGte: String,
        @Query("expiration_date_lte") expirationLte: String,
        @Query("strike_price_gte") strikeGte: String,
        @Query("strike_price_lte") strikeLte: String,
        @Query("limit") limit: Int = 10_000,
        @Query("page_token") pageToken: String? = null,
    ): AlpacaOptionContractsResponse

    /**
     * Takes no parameters and returns the account record.
     */
    @GET("account")
    suspend fun getAccount(): AlpacaAccount

    /**
     * The clock request takes no parameters.
     */
    @GET("clock")
    suspend fun getClock(): AlpacaClock

    /**
     * Returns all positions as one list, with no paging parameters.
     */
    @GET("positions")
    suspend fun getPositions(): List<AlpacaPosition>

    /**
     * By default this asks for open orders, nested, at most 500. Any other status string changes
     * the filter, and with no page token only limit caps the list.
     */
    @GET("orders")
    suspend fun getOrders(
        @Query("status") status: String = "open",
        @Query("nested") nested: Boolean = true,
        @Query("limit") limit: Int = 500,
    ): List<AlpacaOrder>

    /**
     * The order id is placed in the path, so one call fetches one order.
     */
    @GET("orders/{order_id}")
    suspend fun getOrder(@Path("order_id") orderId: String): AlpacaOrder

    /**
     * Sends the request as the body and returns the order the server sends back.
     */
    @POST("orders")
    suspend fun submitOrder(@Body request: AlpacaOrderRequest): AlpacaOrder

    /**
     * The optionable underlying universe:
     * status=active, us_equity, attributes=has_options.
     */
    @GET("assets")
    suspend fun getOptionableAssets(
        @Query("status") status: String = "active",
        @Query("asset_class") assetClass: String = "us_equity",
        @Query("attributes") attributes: String = "has_options",
    ): List<AlpacaAsset>

    /**
     * Account activity history of [activityType], oldest-first by default,
     * paginated with page_token.
     */
    @GET("account/activities/{activity_type}")
    suspend fun getAccountActivities(
        @Path("activity_type") activityType: String,
        @Query("direction") direction: String = "asc",
        @Query("page_size") pageSize: Int = 100,
        @Query("after") after: String = "2000-01-01T00:00:00Z",
        @Query("page_token") pageToken: String? = null,
    ): List<AlpacaAccountActivity>
}
