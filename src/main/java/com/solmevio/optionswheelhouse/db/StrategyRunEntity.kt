package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Persisted record of a strategy execution.
 */
@Entity(tableName = "strategy_runs")
data class StrategyRunEntity(
    @PrimaryKey
    val id: String,
    val accountId: String,
    val accountName: String,
    val trigger: String,
    val strategyId: String,
    val strategyName: String,
    val symbols: List<String>,
    val creditCost: Int,
    val startedAt: String,
    val finishedAt: String? = null,
    val status: String,
    val error: String? = null,
    val netPremium: Double? = null,
    val exitCode: Int? = null,
    val eventsJson: String = "[]",
    val parametersJson: String = "{}",
    val summaryJson: String = "{}",
    val apiTraceJson: String = "[]",
)
