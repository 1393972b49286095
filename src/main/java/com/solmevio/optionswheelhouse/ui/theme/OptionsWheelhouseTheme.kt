/*
 * Wraps app content in MaterialTheme with Material 3's default dark or light colour scheme, chosen
 * on each composition, so changing the system mode recolours the app.
 */
package com.solmevio.optionswheelhouse.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's Material theme: the light scheme, or the dark one when the system is in dark mode.
 */
@Composable
fun OptionsWheelhouseTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
