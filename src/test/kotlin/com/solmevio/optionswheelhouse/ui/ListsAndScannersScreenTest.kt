/*
 * Drives MainActivity through the Compose semantics tree to check the Lists and Scanners tabs end
 * to end: creating and deleting a symbol list, showing a generated list, and configuring, running
 * and deleting scanner schedules. Each test seeds the database directly where it needs rows, acts
 * through the UI, then checks the outcome by reading the DAOs and WorkManager unique-work queries
 * inside until, which idles the main looper between tries so pending database work can finish. The
 * companion's @BeforeClass runs once, before the rule launches any activity, and points the app at
 * broker and service data read from files under stubs/data.
 */
package com.solmevio.optionswheelhouse.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.solmevio.optionswheelhouse.MainActivity
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.strategies.GeneratedListPublisher
import com.solmevio.optionswheelhouse.strategies.ListGeneratorResult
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
class ListsAndScannersScreenTest {
    /**
     * Launches MainActivity for each test; every tap and assertion goes through this rule's
     * semantics tree.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every use looks up the application instance current at that moment rather than
     * one captured when the test object was built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()

    @Test
    fun listIsCreatedAndDeleted() {
        compose.onNode(tab("Lists")).performClick()
        compose.onNodeWithContentDescription("Add Symbol List").performClick()
        // The input mixes case, padding and an empty entry; the test expects the saved symbols
        // trimmed, upper-cased and with the empty entry dropped, giving SPY, RISE, FLAT.
        compose.onNode(hasSetTextAction() and hasText("Symbols (comma-separated)")).performTextInput("spy, rise ,, flat")
        // Symbols alone do not enable Save; the list also needs a name.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("List Name")).performTextInput("Core")
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        // Saving is asynchronous, so the test polls the database until the row appears before
        // reading it.
        until { lists().size == 1 }
        val created = lists().single()
        // Pairing symbols with isSystem lets one assertion check both: a list made by hand is
        // expected not to be system-generated.
        assertEquals(listOf("SPY", "RISE", "FLAT") to false, created.symbols to created.isSystem)
        waitForText("Symbols: SPY, RISE, FLAT")

        // With only one list on screen, the single Delete button belongs to it.
        compose.onNodeWithContentDescription("Delete").performClick()
        until { lists().isEmpty() }
        waitForText("No symbol lists defined.")
    }

    @Test
    fun generatedListShowsAsSystemGeneratedWithItsAccount() {
        // The generated list records this account's id, and the screen is expected to show the
        // account's name, Paper One.
        val account = addAccount()
        compose.onNode(tab("Lists")).performClick()
        waitForText("No symbol lists defined.")
        // Publishing happens while another tab is showing, so returning to Lists must reveal the
        // new list.
        compose.onNode(tab("Scanners")).performClick()
        runBlocking {
            // Publishes straight into the database instead of running a scanner; the expected
            // title is the result's name followed by " - Latest".
            GeneratedListPublisher(app.database).publish(
                ListGeneratorResult("run-1", "Top 10 most active", listOf("SPY", "RISE"), "most-active"), "{}", account.id,
            )
        }
        compose.onNode(tab("Lists")).performClick()
        waitForText("Top 10 most active - Latest")
        // text() searches the unmerged tree, so these lines are found even if the card merges its
        // children into one node.
        text("System generated").assertExists()
        text("Source account: Paper One").assertExists()
    }

    @Test
    fun intervalScannerIsListedEnqueuedRunAndDeleted() {
        addAccount()
        compose.onNode(tab("Scanners")).performClick()
        // The count line reports how many scanners are licensed on this device; exactly one is
        // expected here.
        waitForText("1 licensed on this device. Tap + to configure a scanner.")
        compose.onNodeWithContentDescription("Add scanner").performClick()
        // Picking the first radio button by role selects the interval schedule, which is why the
        // Minutes field appears next.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasSetTextAction() and hasText("Minutes")).assertExists()
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        until { scanners().isNotEmpty() }
        val schedule = scanners().single()
        // Expected defaults: the most-active scan, an interval of 60 minutes, enabled, on acc-1.
        assertEquals(
            listOf("acc-1", "most-active", "interval", 60, true),
            listOf(schedule.accountId, schedule.scanType, schedule.scheduleType, schedule.intervalMinutes, schedule.enabled),
        )
        waitForText("Every 60m")
        // Saving an interval scanner enqueues periodic work under the unique name scanner:<id>;
        // the test waits until it reaches ENQUEUED.
        until { work("scanner:${schedule.id}").any { it.state == WorkInfo.State.ENQUEUED } }

        compose.onNodeWithContentDescription("Run now").performClick()
        // Run now uses its own unique name, manual-scanner:<id>, so it does not replace the
        // periodic work.
        until { work("manual-scanner:${schedule.id}").isNotEmpty() }

        compose.onNode(hasContentDescription("Delete")).performClick()
        until { scanners().isEmpty() }
        // Deleting the schedule is expected to cancel its periodic work as well as remove the row.
        until { work("scanner:${schedule.id}").all { it.state == WorkInfo.State.CANCELLED } }
        waitForText("No target scanners defined.")
    }

    @Test
    fun paidScannersAreNotOfferedAndConflictsAndTimesOutsideMarketHoursAreRefused() {
        addAccount()
        // A once-a-day scanner at 10:00 on weekdays (days 1 to 5), the time the add dialog is
        // expected to default to, so the dialog opens in conflict.
        val morning = ScannerScheduleEntity("morning", "acc-1", "Morning scan", "most-active", "once", time = "10:00", days = listOf(1, 2, 3, 4, 5), enabled = true)
        runBlocking { app.database.scannerScheduleDao().insert(morning) }
        compose.onNode(tab("Scanners")).performClick()
        waitForText("Morning scan")
        // performScrollToNode throws while the scrollable list or the count line is not yet
        // composed, so runCatching turns each failed try into false and until keeps polling.
        until { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("1 licensed on this device. Tap + to configure a scanner.")) }.isSuccess }
        // The paid scanner still appears in the screen's list, marked not licensed; the dropdown
        // check below shows it is not offered.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Top 10 Call Buy/Sell Candidates (not licensed)"))
        compose.onNodeWithContentDescription("Add scanner").performClick()
        compose.onNodeWithText("Scanner").performClick()
        // Inside the open dropdown popup only one item is clickable, so the unlicensed scanner is
        // absent from the choices.
        compose.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction()).assertCountEquals(1)
        compose.onNode(hasAnyAncestor(isPopup()) and hasText("Top 10 most active")).performClick()

        compose.onNodeWithText("Conflict with scanner 'Morning scan' at 10:00 on a selected day.").assertExists()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // The suggestion is the first free minute after the conflicting 10:00, that is 10:01; the
        // semantics action clicks it without scrolling.
        compose.onNodeWithText("Use open time 10:01").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Conflict with scanner 'Morning scan' at 10:00 on a selected day.").assertDoesNotExist()
        compose.onNodeWithText("Save").assertIsEnabled()

        // 08:00 is well formed but before the 09:30 open, so the hours message shows and Save is
        // disabled.
        compose.onNode(hasSetTextAction() and hasText("Time")).performTextReplacement("08:00")
        compose.onNodeWithText("Trading schedules must be between 09:30 and 15:59 Eastern market time.").assertExists()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // 9.45 uses the wrong separator, so the format message shows instead of the hours message.
        compose.onNode(hasSetTextAction() and hasText("Time")).performTextReplacement("9.45")
        compose.onNodeWithText("Enter a valid time in HH:mm format.").assertExists()
        // 15:59 is the last allowed minute and no longer collides with the 10:00 morning scan.
        compose.onNode(hasSetTextAction() and hasText("Time")).performTextReplacement("15:59")
        compose.onNodeWithText("Save").assertIsEnabled()

        // A conflict stored while the dialog is open is refused at save, and its message shows.
        runBlocking { app.database.scannerScheduleDao().insert(morning.copy(id = "late", name = "Late scan", time = "15:59")) }
        compose.onNodeWithText("Save").performClick()
        // The save-time message lacks the "on a selected day" wording of the live check, which
        // tells the two checks apart.
        waitForText("Scanner conflicts with scanner 'Late scan' at 15:59.")
    }

    /**
     * Inserts account acc-1, named Paper One, and returns it so callers can use its id.
     */
    private fun addAccount() = AccountEntity(
        "acc-1", "Paper One", "alpaca", "PKSTANDIN00000000001", "paper", "PK…0001",
        "2026-12-01T00:00:00Z", "2026-12-01T00:00:00Z", true, 1,
    ).also { runBlocking { app.database.accountDao().insert(it) } }

    private fun text(value: String) = compose.onNode(hasText(value), useUnmergedTree = true)

    /**
     * Polls until some node in the unmerged tree has exactly this text; the merged tree could fold
     * the text into a larger node.
     */
    private fun waitForText(value: String) = until { compose.onAllNodes(hasText(value), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Idles the main looper on each try: the screens' database calls resume there. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }

    /**
     * runBlocking lets the test thread call the suspend DAO directly; inside until, each poll
     * reads a fresh list.
     */
    private fun lists() = runBlocking { app.database.symbolListDao().getAll() }

    private fun scanners() = runBlocking { app.database.scannerScheduleDao().getAll() }

    /**
     * get() blocks on the returned future until WorkManager answers.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    companion object {
        // Runs once before any test, and so before the rule launches MainActivity, so the app
        // reads broker and service data from these files from its first start.
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
