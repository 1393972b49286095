/*
 * Renders an editable form from a list of parameter definitions, drawing a checkbox for BOOLEAN
 * entries and a text field with a type-specific keyboard for every other type.
 * DynamicParameterForm reads each value from the parameters map, falling back to the definition's
 * default. On edit it copies the map, writes the new value and hands the whole map to
 * onParametersChange, so the caller owns the state and must pass the updated map back for the form
 * to change. Toggling "short_cycle" also overwrites seven related entries with preset values.
 * ParameterField draws one field and wires IME Next and Done to move or clear focus.
 */
package com.solmevio.optionswheelhouse.ui.schedules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solmevio.optionswheelhouse.strategies.ParameterDefinition
import com.solmevio.optionswheelhouse.strategies.ParameterType

/**
 * Dynamically generates form fields based on parameter definitions
 */
@Composable
fun DynamicParameterForm(
    parameterDefinitions: List<ParameterDefinition>,
    parameters: Map<String, String>,
    onParametersChange: (Map<String, String>) -> Unit,
    firstTextFieldFocusRequester: FocusRequester? = null
) {
    val columnModifier = Modifier
        .fillMaxWidth()

    // Find the index of the first parameter that will show a text field (skip boolean fields)
    val firstTextFieldIndex = parameterDefinitions.indexOfFirst { it.type != ParameterType.BOOLEAN }

    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each field's callback is remembered against the current parameters map, so any edit that
        // yields a new map rebuilds every field's callback on the next composition.
        parameterDefinitions.forEachIndexed { index, definition ->
            val currentValue = parameters[definition.id] ?: definition.defaultValue
            // Memoize the lambda
            val onValueChange = remember(parameters, definition, onParametersChange) {
                { newValue: String ->
                    val updatedParameters = parameters.toMutableMap()
                    // The edited value is written before the presets, so for "short_cycle" both
                    // its own value and the preset keys end up in the same map.
                    updatedParameters[definition.id] = newValue
                    
                    // Handle short cycle preset logic
                    if (definition.id == "short_cycle") {
                        // toBoolean is true only for "true" in any letter case; any other text,
                        // such as "1" or "yes", selects the standard presets.
                        if (newValue.toBoolean()) {
                            // Short cycle selected - set short cycle values
                            updatedParameters.putAll(mapOf(
                                "min_dte" to "7",
                                "max_dte" to "14",
                                "target_dte" to "12",
                                "min_open_interest" to "500",
                                "max_bid_ask_percent" to "12",
                                "profit_target" to "50",
                                "exit_dte" to "3"
                            ))
                        } else {
                            // Standard selected - set standard values
                            updatedParameters.putAll(mapOf(
                                "min_dte" to "14",
                                "max_dte" to "28",
                                "target_dte" to "21",
                                "min_open_interest" to "100",
                                "max_bid_ask_percent" to "20",
                                "profit_target" to "50",
                                "exit_dte" to "7"
                            ))
                        }
                    }
                    
                    // A new map is always passed; the parameters argument itself is left
                    // unchanged.
                    onParametersChange(updatedParameters)
                }
            }
            
            // isLast depends only on list position, so a text field followed by a trailing boolean
            // still shows Next. If every definition is BOOLEAN, firstTextFieldIndex is -1 and no
            // field receives the focus requester.
            ParameterField(
                definition = definition,
                value = currentValue,
                onValueChange = onValueChange,
                isLast = index == parameterDefinitions.lastIndex,
                focusRequester = if (index == firstTextFieldIndex) firstTextFieldFocusRequester else null
            )
            
            // The spacer follows every field, the last one included.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Draws one parameter as a checkbox or a text field; value is the raw string, and booleans are
 * sent back as "true" or "false".
 */
@Composable
fun ParameterField(
    definition: ParameterDefinition,
    value: String,
    onValueChange: (String) -> Unit,
    isLast: Boolean = false,
    focusRequester: FocusRequester? = null
) {
    val focusManager = LocalFocusManager.current

    // Computed for every type but used only by the text-field branch; the IME action is Done on
    // the last field and Next elsewhere.
    val keyboardOptions = when (definition.type) {
        // Decimal keys allow a fractional point, while DTE below uses whole-number keys.
        ParameterType.NUMBER, ParameterType.PERCENTAGE -> KeyboardOptions(
            keyboardType = KeyboardType.Decimal,
            imeAction = if (isLast) ImeAction.Done else ImeAction.Next
        )
        ParameterType.DTE -> KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = if (isLast) ImeAction.Done else ImeAction.Next
        )
        else -> KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = if (isLast) ImeAction.Done else ImeAction.Next
        )
    }

    when (definition.type) {
        ParameterType.BOOLEAN -> {
            // Boolean - show checkbox
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = definition.label,
                    modifier = Modifier.weight(1f)
                )
                // Memoize the callback
                val isChecked = value.toBoolean()
                // Keyed on onValueChange, so the wrapper is rebuilt whenever the parent hands over
                // a new callback.
                val onCheckedChange = remember(onValueChange) {
                    { newValue: Boolean ->
                        onValueChange(newValue.toString())
                    }
                }
                
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = onCheckedChange
                )
            }
        }
        else -> {
            // All other types - show text field
            val textFieldModifier = Modifier
                .fillMaxWidth()
                .let { modifier ->
                    if (focusRequester != null) {
                        // Attaches the caller's requester so it can focus this field, typically
                        // the first text field.
                        modifier.focusRequester(focusRequester)
                    } else {
                        modifier
                    }
                }

            // Memoize the keyboard action callbacks
            val onDoneAction = remember(focusManager) {
                { _: KeyboardActionScope -> focusManager.clearFocus() }
            }
            
            // Typed so the Boolean that moveFocus returns is dropped, as KeyboardActions wants Unit.
            val onNextAction = remember<(KeyboardActionScope) -> Unit>(focusManager) {
                { _: KeyboardActionScope -> focusManager.moveFocus(FocusDirection.Next) }
            }
            
            // Next moves focus to the following focusable element; Done clears focus, which
            // usually hides the keyboard.
            val keyboardActions = KeyboardActions(
                onDone = onDoneAction,
                onNext = onNextAction
            )
            
            // The placeholder shows the default only while the field is empty; without a
            // description, supportingText is null and no supporting line is drawn.
            TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = textFieldModifier,
                label = { Text(definition.label) },
                placeholder = { Text("${definition.defaultValue}") },
                supportingText = definition.description?.let { { Text(it) } },
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions
            )
        }
    }
}
