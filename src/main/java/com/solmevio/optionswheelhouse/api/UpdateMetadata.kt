package com.solmevio.optionswheelhouse.api

import kotlinx.serialization.Serializable

/**
 * Contents of app-update.json. Missing release notes decode as empty text and a missing
 * forceUpdate as false.
 */
@Serializable
data class UpdateMetadata(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val releaseNotes: String = "",
    val updateUrl: String,
    val forceUpdate: Boolean = false,
)
