/*
 * Checks the Schedules tab of MainActivity: the add dialog's defaults and saved fields, interval
 * windows and edited parameters, conflicts with the account's other strategy and scanner
 * schedules, the market-hours check, list targets, deletion and on-demand list generation. Every
 * test first makes sure account Alpha exists through insert, then seeds schedules, symbol lists or
 * scanner schedules and works the dialog by label, radio index or toggle index. Results are read
 * back from the schedule DAO and from WorkManager unique work, named strategy:<id> for schedules
 * and manual-list:<id> for on-demand lists. The expected next run times assume the clock reads a
 * Sunday, so weekday schedules next fire on Monday.
 */
package com.solmevio.optionswheelhouse.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.solmevio.optionswheelhouse.MainActivity
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import com.solmevio.optionswheelhouse.db.SymbolListEntity
import com.solmevio.optionswheelhouse.stubs.AppHost.Companion.tab
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import com.solmevio.optionswheelhouse.workers.ScannerWorker
import com.solmevio.optionswheelhouse.workers.TradingScheduler
import com.solmevio.optionswheelhouse.workers.TradingWorker
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(DeviceRunner::class)
@Config(qualifiers = "h891dp")
class SchedulesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()

    /**
     * Only the symbol is typed; the dialog's defaults are expected to give the wheel strategy, a
     * once-a-day run at 10:00 on weekdays, and the symbol upper-cased.
     */
    @Test
    fun wheelOnSpyAtTenOnWeekdaysIsListedAndItsTradingWorkerEnqueued() {
        openDialog()
        field("Symbol").performTextInput("spy")
        save()
        waitForText("Symbol: SPY")
        compose.onNodeWithText("Strategy: Wheel Strategy").assertExists()
        compose.onNodeWithText("At 10:00 Eastern market time").assertExists()
        compose.onNodeWithText("Days: Mon, Tue, Wed, Thu, Fri").assertExists()

        val saved = schedules().single()
        assertEquals(listOf("alpha", "wheel", "Wheel Strategy", "symbol", "SPY", "10:00", listOf(1, 2, 3, 4, 5)), saved.run { listOf(accountId, strategyId, name, targetType, symbol, time, days) })
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("strategy:${saved.id}").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(TradingWorker::class.java.name in work.tags)
        // Sunday now: the next run is Monday 10:00 New York.
        val monday = Instant.parse("2026-12-14T15:00:00Z").toEpochMilli()
        // 10:00 New York time on that Monday is 15:00 UTC; the window allows five seconds either
        // side.
        assertTrue(work.nextScheduleTimeMillis in monday - 5_000..monday + 5_000)
    }

    @Test
    fun intervalSchedulesAndEditedParametersAreSaved() {
        openDialog()
        field("Symbol").performTextInput("SPY")
        // The fifth radio button is expected to select the interval schedule, which brings in the
        // Start and End fields.
        radio(4).performScrollTo().performClick()
        field("Start (HH:mm)").performTextReplacement("10:00")
        field("End (HH:mm)").performTextReplacement("15:00")
        // The sixth toggle is expected to switch short_cycle on, as the saved parameters below
        // show.
        compose.onAllNodes(isToggleable())[5].performScrollTo().performClick()
        field("Profit Target").performTextReplacement("40")
        save()
        waitForText("Every 30m from 10:00 to 15:00 Eastern market time")

        val saved = schedules().single()
        // An interval schedule keeps no single time; its interval defaults to 30 minutes.
        assertEquals(listOf("interval", null, 30, "10:00", "15:00"), saved.run { listOf(scheduleType, time, intervalMinutes, startTime, endTime) })
        val parameters = Json.decodeFromString<Map<String, String>>(saved.parametersJson)
        // min_dte and stop_loss keep their defaults of 7 and 200; only profit_target was edited,
        // to 40.
        assertEquals(listOf("true", "7", "40", "200"), listOf("short_cycle", "min_dte", "profit_target", "stop_loss").map { parameters[it] })
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("strategy:${saved.id}").get().single()
        val monday = Instant.parse("2026-12-14T15:00:00Z").toEpochMilli()
        // The window opens at 10:00, so the first run is the same Monday 15:00 UTC instant as a
        // once-a-day schedule.
        assertTrue(work.nextScheduleTimeMillis in monday - 5_000..monday + 5_000)
    }

    @Test
    fun aSecondScheduleAtTheSameTimeShowsTheConflictAndTheOpenSlotMovesIt() {
        insert(schedule("first", "Morning Wheel"))
        // Scanner schedules of the account count; other accounts' schedules do not.
        insert(schedule("beta", "Beta Wheel").copy(accountId = "beta", time = "10:02"))
        // This account's scanner runs at 10:01, so with the strategy at 10:00 the first free
        // minute is 10:02; beta's 10:02 is on another account and does not block it.
        runBlocking { app.database.scannerScheduleDao().insert(ScannerScheduleEntity("movers", "alpha", "Movers", "most-active", "once", "10:01", days = listOf(1, 2, 3, 4, 5), enabled = true)) }
        openDialog()
        waitForText("Morning Wheel")
        field("Symbol").performTextInput("SPY")
        // The dialog defaults to 10:00, which collides with Morning Wheel once a symbol is
        // entered.
        waitForText("Conflict with strategy 'Morning Wheel' at 10:00 on a selected day.")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Use open time 10:02").performScrollTo().performClick()
        compose.onNodeWithText("Conflict with strategy 'Morning Wheel' at 10:00 on a selected day.").assertDoesNotExist()
        save()
        compose.waitUntil(5_000) { compose.waitForIdle(); schedules().size == 3 }
        // Sorting by the pairs' text makes the check independent of DAO order; Alpha's new
        // schedule and Beta's both sit at 10:02.
        assertEquals(listOf("alpha" to "10:00", "alpha" to "10:02", "beta" to "10:02"), schedules().map { it.accountId to it.time!! }.sortedBy { it.toString() })
    }

    @Test
    fun aTimeOutsideMarketHoursIsRefused() {
        openDialog()
        field("Symbol").performTextInput("SPY")
        val hours = "Trading schedules must be between 09:30 and 15:59 Eastern market time."
        // 16:00 and 09:29 lie one minute past each end of the allowed 09:30 to 15:59 range; 9am
        // fails the format check first.
        listOf("16:30" to hours, "16:00" to hours, "09:29" to hours, "9am" to "Enter a valid time in HH:mm format.").forEach { (time, message) ->
            field("Time").performTextReplacement(time)
            compose.onNodeWithText(message).assertExists()
            compose.onNodeWithText("Save").assertIsNotEnabled()
        }
        field("Time").performTextReplacement("15:59")
        compose.onNodeWithText(hours).assertDoesNotExist()
        compose.onNodeWithText("Save").assertIsEnabled()
    }

    @Test
    fun listTargetsOfferOnlyTheAccountsListsAndLicensedScanners() {
        runBlocking {
            // Core is a plain list; Alpha movers and Beta movers are generated lists sourced from
            // alpha and beta.
            listOf(SymbolListEntity("core", "Core", listOf("SPY")), SymbolListEntity("am", "Alpha movers", listOf("RISE"), true, "most-active", sourceAccountId = "alpha"), SymbolListEntity("bm", "Beta movers", listOf("SINK"), true, "most-active", sourceAccountId = "beta"))
                .forEach { app.database.symbolListDao().insert(it) }
        }
        openDialog()
        // The second radio button is expected to target a saved list.
        radio(1).performClick()
        compose.onNodeWithText("List").performClick()
        compose.onNodeWithText("Core").assertExists()
        // Another account's generated list is not offered, while a plain list is.
        compose.onNodeWithText("Beta movers").assertDoesNotExist()
        compose.onNodeWithText("Alpha movers").performClick()
        save()
        waitForText("List: Alpha movers")

        compose.onNodeWithText("Add schedule", useUnmergedTree = true).performClick()
        waitForText("Wheel Strategy")
        // The third radio button is expected to pick a list refreshed from a scanner before each
        // run.
        radio(2).performClick()
        compose.onNodeWithText("Scanner").performClick()
        // The unlicensed scanner is not offered here either.
        compose.onNodeWithText("Top 10 Call Buy/Sell Candidates").assertDoesNotExist()
        compose.onNodeWithText("Top 10 most active").performClick()
        // Moving to 11:00 avoids a conflict with the 10:00 schedule just saved.
        field("Time").performTextReplacement("11:00")
        save()
        waitForText("List refreshed before each run: Top 10 most active")
        // Sorting by time puts the 10:00 saved-list schedule first; the refreshed one keeps no
        // list id, only its scan type.
        val saved = schedules().sortedBy { it.time }.map { listOf(it.targetType, it.listPolicy, it.listId, it.scanType) }
        assertEquals(listOf(listOf("list", "saved", "am", null), listOf("list", "refresh-before-run", null, "most-active")), saved)
    }

    @Test
    fun deleteRemovesTheScheduleAndCancelsItsWork() {
        val s = schedule("doomed", "Doomed Wheel")
        insert(s)
        // Enqueues the strategy:doomed work directly, since the schedule was inserted without the
        // dialog.
        TradingScheduler(app).schedule(s)
        compose.onNode(tab("Schedules")).performClick()
        waitForText("Doomed Wheel")
        compose.onNodeWithText("Delete").performClick()
        waitForText("No strategy schedules defined.")
        assertEquals(emptyList<ScheduleEntity>(), schedules())
        // Deleting through the screen is expected to cancel that work, not just remove the row.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("strategy:doomed").get().single().state)
    }

    @Test
    fun generateListNowEnqueuesTheScannerWorker() {
        // A list target refreshed before each run; the plain schedule at 11:00 adds a second row
        // that must not show the button.
        insert(schedule("scan", "Scan Wheel").copy(targetType = "list", symbol = null, listPolicy = "refresh-before-run", scanType = "most-active"))
        insert(schedule("plain", "Plain Wheel").copy(time = "11:00"))
        compose.onNode(tab("Schedules")).performClick()
        waitForText("List refreshed before each run: Top 10 most active")
        // Only the list refreshed before each run offers it.
        assertEquals(1, compose.onAllNodesWithText("Generate list now").fetchSemanticsNodes().size)
        compose.onNodeWithText("Generate list now").performClick()
        // The manual run uses the unique name manual-list:<schedule id>, read right after the
        // click without waiting.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("manual-list:scan").get().single()
        assertTrue(ScannerWorker::class.java.name in work.tags)
    }

    /**
     * Finds the editable field whose semantics text equals the label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Radio buttons found by role, indexed in the order the dialog composes them.
     */
    private fun radio(index: Int) = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[index]

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openDialog() {
        // insert(null) only makes sure account Alpha exists before the dialog opens.
        insert(null)
        compose.onNode(tab("Schedules")).performClick()
        compose.onNodeWithText("Add schedule", useUnmergedTree = true).performClick()
        // Waits for the dialog's default strategy name, so its fields exist before a test types.
        waitForText("Wheel Strategy")
    }

    private fun save() {
        // Asserting enabled first makes a disabled Save fail the test instead of the click
        // silently doing nothing.
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
    }

    private fun schedules() = runBlocking { app.database.scheduleDao().getAll() }

    /** Inserts the account Alpha once, and [s] when given. */
    private fun insert(s: ScheduleEntity?) = runBlocking {
        val db = app.database
        // Checks first, so a test that seeds a schedule and then opens the dialog inserts Alpha
        // only once.
        if (db.accountDao().getById("alpha") == null) {
            db.accountDao().insert(AccountEntity("alpha", "Alpha", "Alpaca", "alpaca-paper", "paper", "****0001", "2026-12-01T15:00:00Z", "2026-12-01T15:00:00Z", true, 1))
        }
        s?.let { db.scheduleDao().insert(it) }
    }

    /**
     * A once-a-day wheel schedule for Alpha on SPY at 10:00 on weekdays; tests copy it to vary
     * fields.
     */
    private fun schedule(id: String, name: String) =
        ScheduleEntity(id = id, accountId = "alpha", name = name, strategyId = "wheel", symbol = "SPY", scheduleType = "once", time = "10:00", days = listOf(1, 2, 3, 4, 5), enabled = true)

    companion object {
        // Runs once before the rule launches the activity, so the app reads its data from these
        // files.
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
