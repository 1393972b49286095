/*
 * Contract for a named scan that builds a list result for an account.
 */
package com.solmevio.optionswheelhouse.strategies

interface ListGenerator {
    val id: String
    val name: String
    val description: String
    val requiredProductId: String?
    suspend fun generate(accountId: String, parameters: Map<String, String> = emptyMap()): ListGeneratorResult
}
