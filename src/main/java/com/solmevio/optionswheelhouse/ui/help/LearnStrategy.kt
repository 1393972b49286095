package com.solmevio.optionswheelhouse.ui.help

import kotlinx.serialization.Serializable

/**
 * A single strategy entry for the help screens.
 * [params] is a list of string rows; [content] is optional.
 */
@Serializable
data class LearnStrategy(
    val id: String,
    val name: String,
    val status: String,
    val level: String,
    val risk: String = "Educational reference",
    val summary: String,
    val human: String = "",
    val system: String = "",
    val works: String = "",
    val params: List<List<String>> = emptyList(),
    val content: String? = null,
)
