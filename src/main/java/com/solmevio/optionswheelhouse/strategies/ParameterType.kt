package com.solmevio.optionswheelhouse.strategies

/**
 * Enumeration of supported parameter types for strategies.
 */
enum class ParameterType {
    /**
     * ParameterDefinition stores defaultValue as a String whatever type is chosen here.
     */
    NUMBER,
    STRING,
    PERCENTAGE,
    DTE,
    BOOLEAN
}
