/*
 * Declares two Retrofit suspend POST endpoints; each sends a SignedActivationRequest body and
 * decodes its own response type.
 */
package com.solmevio.optionswheelhouse.api

import retrofit2.http.Body
import retrofit2.http.POST

interface ActivationApi {
  @POST("api/activation/index.php/activate")
  suspend fun activate(@Body request: SignedActivationRequest): ActivationResponse

  @POST("api/activation/index.php/deactivate")
  suspend fun deactivate(@Body request: SignedActivationRequest): DeactivationResponse
}
