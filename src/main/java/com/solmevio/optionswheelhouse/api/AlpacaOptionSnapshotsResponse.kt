/*
 * Deserializes a snapshots reply keyed by string; a missing field leaves the map null.
 */
package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

@Serializable
data class AlpacaOptionSnapshotsResponse(
    val snapshots: Map<String, AlpacaOptionSnapshot>? = null
)
