/*
 * Defines the fixed set of navigation destinations, each object pairing a route string with a
 * display title and a Material icon.
 */
package com.solmevio.optionswheelhouse

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.ManageSearch
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because the class is sealed, every Screen is one of these nine objects, so a when over Screen
 * can be exhaustive without an else branch; each route string is distinct.
 */
sealed class Screen(val route: String, val title: String, val icon: ImageVector) {
    object Lists : Screen("lists", "Lists", Icons.Default.List)
    object Scanners : Screen("scanners", "Scanners", Icons.Default.ManageSearch)
    object Schedules : Screen("schedules", "Schedules", Icons.Default.Schedule)
    object Runs : Screen("runs", "Runs", Icons.Default.History)
    object Accounts : Screen("accounts", "Accounts", Icons.Default.AccountBalance)
    object Metrics : Screen("metrics", "Metrics", Icons.Default.Analytics)
    object Store : Screen("store", "Store", Icons.Default.ShoppingCart)
    object Help : Screen("help", "Help", Icons.Default.Help)
    object Settings : Screen("settings", "Settings", Icons.Default.Settings)
}
