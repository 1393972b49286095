package com.solmevio.optionswheelhouse.ui.components

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

/**
 * Keyboard navigation utilities.
 */

/**
 * Creates keyboard options for Next field navigation.
 */
fun nextKeyboardOptions(type: KeyboardType = KeyboardType.Text): KeyboardOptions {
    // Next only labels the IME key; focus moves only when these options are paired with an onNext
    // handler such as the one from formKeyboardActions.
    return KeyboardOptions(
        keyboardType = type,
        imeAction = ImeAction.Next
    )
}

/**
 * Creates keyboard options for Done action (submit form).
 */
fun doneKeyboardOptions(type: KeyboardType = KeyboardType.Text): KeyboardOptions {
    return KeyboardOptions(
        keyboardType = type,
        imeAction = ImeAction.Done
    )
}

/**
 * Creates keyboard actions handler for form navigation.
 */
@Composable
fun formKeyboardActions(): KeyboardActions {
    val focusManager = LocalFocusManager.current
    // Each lambda is remembered per focus manager, so recomposition reuses the same handler
    // objects and rebuilds them only when the focus manager changes.
    return KeyboardActions(
        onNext = remember(focusManager) {
            { focusManager.moveFocus(FocusDirection.Next) }
        },
        onDone = remember(focusManager) {
            {
                // Default Done behavior: clear focus. Specific fields that need
                // to trigger form submission should use onDone = { onSave() } instead.
                focusManager.clearFocus()
            }
        }
    )
}
