/*
 * Hosts the app's single activity, whose Compose content is MainScreen. MainScreen builds a
 * scaffold with a logo top bar and a help action, a bottom area that stacks an optional update
 * banner over the tab bar, and a NavHost that maps each route to its screen. Update checks are
 * triggered by a lifecycle observer on every resume. The banner stays hidden for a version code
 * the user has dismissed and reappears when a different version is offered.
 */
package com.solmevio.optionswheelhouse

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.solmevio.optionswheelhouse.ui.UpdateState
import com.solmevio.optionswheelhouse.ui.UpdateViewModel
import com.solmevio.optionswheelhouse.ui.accounts.AccountsScreen
import com.solmevio.optionswheelhouse.ui.components.UpdateBanner

/**
 * Sets the themed root composable as the activity's entire content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // appContent is the theme wrapping MainScreen.
        setContent(content = ComposableSingletons.MainActivityKt.appContent)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen() {
    val context = LocalContext.current
    // The cast assumes the manifest's application class is OptionsWheelhouseApp and throws
    // ClassCastException otherwise.
    val app = context.applicationContext as OptionsWheelhouseApp
    // A custom factory is needed because UpdateViewModel takes constructor arguments. viewModel()
    // reuses the existing instance across recompositions and configuration changes, so the factory
    // runs only on first creation.
    val updateViewModel: UpdateViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The application context is passed rather than the activity, so a ViewModel that
                // outlives the activity does not hold on to it.
                return UpdateViewModel(app.updateApi, app.applicationContext) as T
            }
        },
    )
    val updateState by updateViewModel.updateState.collectAsState()
    // A value of -1 means nothing is dismissed. Dismissing records the offered version code; for
    // example, after dismissing 42 the banner stays hidden while 42 is offered but shows again for
    // 43. rememberSaveable keeps this across configuration changes.
    var dismissedUpdateVersion by rememberSaveable { mutableIntStateOf(-1) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on both owner and ViewModel so the observer is re-registered if either
    // changes, and onDispose removes it to avoid duplicate checks.
    DisposableEffect(lifecycleOwner, updateViewModel) {
        // A newly added observer receives events up to the current state, so ON_RESUME also fires
        // right after registration and a check runs on first display.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                updateViewModel.checkForUpdates()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val navController = rememberNavController()
    val isDarkTheme = isSystemInDarkTheme()
    // The light logo variant is used in dark theme and the dark variant otherwise.
    val logoRes = if (isDarkTheme) {
        R.drawable.options_wheelhouse_primary_light
    } else {
        R.drawable.options_wheelhouse_primary_dark
    }

    // List order sets the tab order. Help is absent and is reachable only through the top bar
    // icon.
    val items = listOf(
        Screen.Accounts,
        Screen.Schedules,
        Screen.Scanners,
        Screen.Lists,
        Screen.Runs,
        Screen.Store,
        Screen.Settings,
        Screen.Metrics,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Image(
                        painter = painterResource(logoRes),
                        contentDescription = "Options Wheelhouse Logo",
                        modifier = Modifier.height(32.dp),
                        contentScale = ContentScale.Fit,
                    )
                },
                actions = {
                    IconButton(
                        onClick = { navController.navigate(Screen.Help.route) { launchSingleTop = true } },
                        content = ComposableSingletons.MainActivityKt.helpIcon,
                    )
                },
            )
        },
        bottomBar = {
            Column {
                (updateState as? UpdateState.UpdateAvailable)?.metadata?.latestVersionCode?.let { pendingVersion ->
                    if (pendingVersion != dismissedUpdateVersion) {
                        // Only an UpdateAvailable state with a non-null version code that differs
                        // from the dismissed one reaches this point.
                        UpdateBanner(
                            updateState = updateState,
                            onDismiss = { dismissedUpdateVersion = pendingVersion },
                        )
                    }
                }
                NavigationBar {
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            val currentDestination = navBackStackEntry?.destination
            // Selection strips any query suffix from each route in the destination hierarchy, so
            // the "…?accountId={accountId}" route still highlights the Schedules tab.
            items.forEach { screen ->
                NavigationBarItem(
                    icon = { Icon(screen.icon, contentDescription = null) },
                    label = { Text(screen.title) },
                    selected = currentDestination?.hierarchy?.any { it.route?.substringBefore('?') == screen.route } == true,
                    onClick = {
                        navController.navigate(screen.route) {
                            // Popping to the start destination keeps the back stack from growing
                            // as tabs are switched, and saveState keeps the popped tab's state for
                            // later restoring.
                            popUpTo(navController.graph.findStartDestination().id) {
                                saveState = true
                            }
                            // Reselecting the current tab does not push a duplicate copy.
                            launchSingleTop = true
                            // Brings back the state saved for this tab when it was popped.
                            restoreState = true
                        }
                    },
                )
            }
                }
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Accounts.route,
            Modifier.padding(innerPadding),
        ) {
            composable(Screen.Accounts.route) {
                // An account opens Schedules through the query form of the route, which fills in
                // the optional accountId argument.
                AccountsScreen(
                    onOpenSchedules = { accountId ->
                        navController.navigate("${Screen.Schedules.route}?accountId=$accountId")
                    },
                )
            }
            // The nullable argument lets the bare Screen.Schedules.route used by the bottom bar
            // match this destination with accountId left null.
            composable(
                route = "${Screen.Schedules.route}?accountId={accountId}",
                arguments = listOf(navArgument("accountId") { nullable = true }),
                content = ComposableSingletons.MainActivityKt.schedulesDestination,
            )
            composable(Screen.Scanners.route, content = ComposableSingletons.MainActivityKt.scannersDestination)
            composable(Screen.Lists.route, content = ComposableSingletons.MainActivityKt.symbolListsDestination)
            composable(Screen.Runs.route, content = ComposableSingletons.MainActivityKt.runsDestination)
            composable(Screen.Store.route, content = ComposableSingletons.MainActivityKt.storeDestination)
            composable(Screen.Settings.route, content = ComposableSingletons.MainActivityKt.settingsDestination)
            // The Metrics tab renders AnalyticsScreen.
            composable(Screen.Metrics.route, content = ComposableSingletons.MainActivityKt.analyticsDestination)
            // Help is registered in the graph but not in the tab items, so only the top bar icon
            // navigates here, with launchSingleTop.
            composable(Screen.Help.route, content = ComposableSingletons.MainActivityKt.helpCenterDestination)
        }
    }
}
