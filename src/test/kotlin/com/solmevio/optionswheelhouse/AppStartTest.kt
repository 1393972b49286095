/*
 * Launches MainActivity and checks a first start: the database is at schema version 13 and holds
 * no accounts. Each bottom tab becomes selected when clicked and shows a text or content
 * description belonging to its screen, and the help button opens the help center. The class-level
 * setup points the app at the broker and service data before any test runs.
 */
package com.solmevio.optionswheelhouse

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.stubs.AppHost.Companion.tab
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(DeviceRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsAndEachTabOpensItsOwnScreen() {
        val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()
        assertEquals(13, app.database.openHelper.readableDatabase.version)
        assertEquals(emptyList<Any>(), runBlocking { app.database.accountDao().getAll() })
        // linkedMapOf keeps insertion order, so the tabs are visited in this sequence, each click
        // starting from the previous tab's screen.
        val screens = linkedMapOf(
            "Schedules" to "Add schedule",
            "Scanners" to "Add scanner",
            "Lists" to "Symbol Lists",
            "Runs" to "Sync now",
            "Store" to "Store & License",
            "Settings" to "Licensing",
            "Metrics" to "Share aggregate metrics",
            "Accounts" to "Add account",
        )
        screens.forEach { (label, marker) ->
            compose.onNode(tab(label)).performClick()
            compose.onNode(tab(label)).assertIsSelected()
            // Markers are matched by text or content description in the unmerged tree, so text
            // inside merged nodes is still found; onFirst tolerates a marker that appears more
            // than once.
            compose.onAllNodes(hasText(marker) or hasContentDescription(marker), useUnmergedTree = true).onFirst().assertExists()
        }
        compose.onNodeWithContentDescription("Open help center").performClick()
        compose.onAllNodesWithText("Learn / FAQ / Support").onFirst().assertExists()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
