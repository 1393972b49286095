/*
 * Serializable reply whose only content is the deactivated flag.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

@Serializable
data class DeactivationResponse(
    val deactivated: Boolean
)
