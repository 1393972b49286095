package com.solmevio.optionswheelhouse.strategies

/**
 * Metadata describing a scanner implementation.
 */
data class ListGeneratorMetadata(
    val id: String,
    val name: String,
    val description: String,
    val requiredProductId: String?
)
