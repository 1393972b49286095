/*
 * Checks the Runs tab of MainActivity: the strategy run history and each run's story, monitor
 * passes, trade results worked out from stored fills and fees, and the Sync now button. Each test
 * writes runs, passes, accounts or activity snapshots straight into the database with the small
 * builders at the bottom, then opens the tab and waits for the expected text. Events and fills are
 * stored as JSON lists through the StrategyEvent and AlpacaAccountActivity serializers.
 */
package com.solmevio.optionswheelhouse.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.solmevio.optionswheelhouse.MainActivity
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.api.AlpacaAccountActivity
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.MonitorPassEntity
import com.solmevio.optionswheelhouse.db.StrategyRunEntity
import com.solmevio.optionswheelhouse.db.TradeActivitySnapshotEntity
import com.solmevio.optionswheelhouse.strategies.StrategyEvent
import com.solmevio.optionswheelhouse.stubs.AppHost.Companion.tab
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import com.solmevio.optionswheelhouse.workers.TradeResultsSyncWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(DeviceRunner::class)
@Config(qualifiers = "h891dp")
class RunsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()

    @Test
    fun runsShowNewestFirstAndOpenToTheirTradeStory() {
        runBlocking {
            // The older run, on a schedule trigger, failed with a recorded error; the newer one,
            // started a day later, completed manually with a market_closed event.
            app.database.strategyRunDao().insert(run("old", "2026-12-12T15:00:00Z", "schedule:s1", "failed", "Broker refused", event("error", error = "Broker refused")))
            app.database.strategyRunDao().insert(run("new", "2026-12-13T14:30:00Z", "manual", "completed", null, event("market_closed")))
        }
        openRuns()
        waitForText("Trigger: manual")
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        // A smaller top bound means higher on screen, so the newest run is expected above the
        // older one.
        assertTrue(top("Trigger: manual") < top("Trigger: schedule:s1"))

        compose.onNodeWithText("Trigger: manual").performClick()
        // The market_closed event is expected to become this sentence in the run's story.
        waitForText("No trade was attempted because the market was closed.")
        compose.onNodeWithText("Wheel Strategy evaluated SPY for Alpha.").assertExists()
        compose.onNodeWithText("The recorded run status was completed.").assertExists()

        // A recorded error takes the place of the status sentence.
        compose.onNodeWithText("Trigger: schedule:s1").performClick()
        waitForText("The run ended with an error: Broker refused")
        // The run's error field gives this failure line, while its error event gives the line
        // above.
        compose.onNodeWithText("The run failed before completing: Broker refused.").assertExists()
        compose.onNodeWithText("The recorded run status was failed.").assertDoesNotExist()
    }

    @Test
    fun monitorPassesShowTheirEvents() {
        runBlocking {
            // p1 carries one event with a symbol and a result; p2 has an error and no events.
            app.database.monitorPassDao().insert(pass("p1", "SPY", null, event("position_monitored", symbol = "SPY", result = "holding")))
            app.database.monitorPassDao().insert(pass("p2", null, "Quote unavailable"))
        }
        openRuns()
        compose.onNodeWithText("Monitor passes").performClick()
        waitForText("Wheel Strategy · SPY")
        // An event is expected to read as its symbol, the event kind with underscores as spaces,
        // then its result.
        compose.onNodeWithText("SPY: position monitored: holding").assertExists()
        compose.onNodeWithText("Error: Quote unavailable").assertExists()
        // The pass without events still gets a line saying so.
        compose.onNodeWithText("Nothing recorded in this pass.").assertExists()
    }

    @Test
    fun aBuyAndASellFillShowOneClosedResultWithItsNetAndFees() {
        // One option contract symbol shared by both fills, so they pair into a single closed
        // result.
        val option = "SPY261218P00580000"
        runBlocking {
            val db = app.database
            db.accountDao().insert(account("alpha", "Alpha"))
            db.accountDao().insert(account("beta", "Beta"))
            // The run's order_submitted event names o-open, the opening fill's order, which ties
            // the trade result to Wheel Strategy.
            db.strategyRunDao().insert(run("open", "2026-12-10T15:00:00Z", "manual", "completed", null, event("order_submitted", result = "o-open")))
            db.tradeActivitySnapshotDao().insert(
                TradeActivitySnapshotEntity(
                    accountId = "alpha",
                    syncedAt = "2026-12-13T14:00:00Z",
                    fillsJson = activities(
                        fill("f1", option, "sell", "1.50", "o-open", "2026-12-10T15:00:00Z"),
                        fill("f2", option, "buy", "0.50", "o-close", "2026-12-11T15:00:00Z"),
                    ),
                    feesJson = activities(AlpacaAccountActivity("fee1", "FEE", "2026-12-11T15:00:00Z", symbol = option, orderId = "o-close", netAmount = "-0.03")),
                ),
            )
            // A fill without a side cannot be worked out; the other account still shows.
            db.tradeActivitySnapshotDao().insert(TradeActivitySnapshotEntity("beta", fillsJson = activities(fill("b1", "SPY", null, "500", "o-b", "2026-12-11T15:00:00Z"))))
        }
        openRuns()
        compose.onNodeWithText("Trade results").performClick()
        // Worked through: the sell at 1.50 for one contract opens at $150.00 and the buy at 0.50
        // closes at -$50.00, at 100 per contract as the expected text implies; less the 0.03 fee,
        // 150.00 - 50.00 - 0.03 = 99.97.
        waitForText("Realized net: $99.97")
        compose.onNodeWithText(option).assertExists()
        compose.onNodeWithText("Opening: $150.00  Closing: -$50.00").assertExists()
        compose.onNodeWithText("Fees: $0.03").assertExists()
        compose.onNodeWithText("Wheel Strategy").assertExists()
        compose.onNodeWithText("Results could not be calculated: Invalid Alpaca fill side.").assertExists()
        // The beta snapshot sets no syncedAt, and the test expects it to read Not synced yet.
        compose.onNodeWithText("Not synced yet").assertExists()
    }

    @Test
    fun syncNowEnqueuesTheSyncWork() {
        openRuns()
        compose.onNodeWithText("Sync now").performClick()
        // Read right after the click with no wait, so the enqueue must already be visible;
        // single() requires exactly one entry under that unique name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("trade-results-sync-now").get().single()
        assertTrue(TradeResultsSyncWorker::class.java.name in work.tags)
    }

    private fun openRuns() = compose.onNode(tab("Runs")).performClick()

    /**
     * Polls the merged tree for up to five seconds without idling the looper first.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun event(kind: String, symbol: String? = null, result: String? = null, error: String? = null) =
        StrategyEvent(at = "2026-12-13T14:30:00Z", event = kind, symbol = symbol, result = result, error = error)

    private fun events(vararg e: StrategyEvent) = Json.encodeToString(ListSerializer(StrategyEvent.serializer()), e.toList())

    /**
     * Every run belongs to account Alpha and the wheel strategy on SPY; its events are stored as
     * JSON.
     */
    private fun run(id: String, startedAt: String, trigger: String, status: String, error: String?, vararg e: StrategyEvent) =
        StrategyRunEntity(id = id, accountId = "alpha", accountName = "Alpha", trigger = trigger, strategyId = "wheel", strategyName = "Wheel Strategy", symbols = listOf("SPY"), creditCost = 1, startedAt = startedAt, status = status, error = error, eventsJson = events(*e))

    /**
     * The start time takes the id's last character as its minute digit, so p1 gets minute 31 and
     * p2 minute 32; the status is failed whenever an error is given.
     */
    private fun pass(id: String, symbol: String?, error: String?, vararg e: StrategyEvent) =
        MonitorPassEntity(id, "new", "alpha", "Alpha", "wheel", "Wheel Strategy", symbol, "2026-12-13T14:3${id.last()}:00Z", null, if (error == null) "completed" else "failed", error, events(*e))

    /**
     * One contract per fill; side is nullable so a fill without a side can be built.
     */
    private fun fill(id: String, symbol: String, side: String?, price: String, orderId: String, at: String) =
        AlpacaAccountActivity(id, "FILL", at, symbol = symbol, qty = "1", price = price, side = side, orderId = orderId)

    private fun activities(vararg a: AlpacaAccountActivity) = Json.encodeToString(ListSerializer(AlpacaAccountActivity.serializer()), a.toList())

    private fun account(id: String, name: String) =
        AccountEntity(id, name, "Alpaca", "alpaca-paper", "paper", "****0001", "2026-12-01T15:00:00Z", "2026-12-01T15:00:00Z", true, 1)

    companion object {
        // Runs once before the rule launches the activity, so the app reads its data from these
        // files.
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
