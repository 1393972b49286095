package com.solmevio.optionswheelhouse

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.solmevio.optionswheelhouse.ui.theme.OptionsWheelhouseTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same tree as appContent: the theme wrapping MainScreen, built inline here.
        setContent {
            OptionsWheelhouseTheme {
                MainScreen()
            }
        }
    }
}
