/*
 * Defines what every strategy supplies: identity text, parameter definitions, and suspend
 * operations to scan symbols for an account, evaluate symbols, and monitor positions.
 */
package com.solmevio.optionswheelhouse.strategies

interface Strategy {
    val id: String
    val name: String
    val description: String
    val parameterDefinitions: List<ParameterDefinition>

    suspend fun scan(
        accountId: String,
        symbols: List<String>,
        parameters: Map<String, String>,
    ): StrategyResult

    suspend fun evaluate(
        symbols: List<String>,
        parameters: Map<String, String>,
    ): List<EvaluationResult>

    /**
     * History defaults to an empty list, so callers may leave out past events.
     */
    suspend fun monitor(
        accountId: String,
        positions: List<BrokerPosition>,
        parameters: Map<String, String>,
        history: List<StrategyEvent> = emptyList(),
    ): StrategyResult
}
