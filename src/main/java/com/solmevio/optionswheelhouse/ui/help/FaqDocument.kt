package com.solmevio.optionswheelhouse.ui.help

import kotlinx.serialization.Serializable

/**
 * The FAQ content: the category groups and the question/answer items.
 */
@Serializable
data class FaqDocument(
    val categories: List<List<String>>,
    val items: List<FaqItem>,
)
