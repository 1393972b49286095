/*
 * Holds the app root content and each navigation destination as single lambda instances in an
 * object, so MainActivity and its NavHost pass these same values instead of building new lambdas
 * inline. Each destination lambda has the signature navigation-compose expects for composable
 * destinations. Only the schedules destination reads anything from its back stack entry; the
 * others ignore it and call screens that take no arguments.
 */
package com.solmevio.optionswheelhouse

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Help
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solmevio.optionswheelhouse.ui.AnalyticsScreen
import com.solmevio.optionswheelhouse.ui.SettingsScreen
import com.solmevio.optionswheelhouse.ui.help.HelpCenterScreen
import com.solmevio.optionswheelhouse.ui.lists.ScannersScreen
import com.solmevio.optionswheelhouse.ui.lists.SymbolListsScreen
import com.solmevio.optionswheelhouse.ui.runs.RunsScreen
import com.solmevio.optionswheelhouse.ui.schedules.SchedulesScreen
import com.solmevio.optionswheelhouse.ui.store.StoreScreen
import com.solmevio.optionswheelhouse.ui.theme.OptionsWheelhouseTheme

/**
 * Shared composable content for the app root and its navigation destinations.
 */
object ComposableSingletons {
    /**
     * Content used by `MainActivity` and the main navigation graph.
     */
    object MainActivityKt {
        /**
         * The content set on the activity, which wraps MainScreen in the app theme so every screen
         * below inherits its colors and typography.
         */
        @JvmField
        val appContent: @Composable () -> Unit = { OptionsWheelhouseTheme { MainScreen() } }

        /**
         * Renders MainScreen without the theme wrapper, so whoever uses it must supply
         * OptionsWheelhouseTheme itself.
         */
        @JvmField
        val mainScreenContent: @Composable () -> Unit = { MainScreen() }

        /**
         * Drawn inside the top bar's help IconButton, and the content description is the label
         * accessibility services read for it.
         */
        @JvmField
        val helpIcon: @Composable () -> Unit = { Icon(Icons.Default.Help, contentDescription = "Open help center") }

        /**
         * The accountId comes from the optional query argument, so it is null when Schedules is
         * opened from the bottom bar rather than from an account.
         */
        @JvmField
        val schedulesDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
            SchedulesScreen(backStackEntry.arguments?.getString("accountId"))
        }

        /**
         * This and the following destinations ignore the NavBackStackEntry parameter.
         */
        @JvmField
        val symbolListsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { SymbolListsScreen() }

        @JvmField
        val storeDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { StoreScreen() }

        @JvmField
        val analyticsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { AnalyticsScreen() }

        @JvmField
        val runsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { RunsScreen() }

        @JvmField
        val scannersDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { ScannersScreen() }

        @JvmField
        val settingsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { SettingsScreen() }

        @JvmField
        val helpCenterDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { HelpCenterScreen() }
    }
}
