/*
 * Exercises the accounts screen through MainActivity's Compose UI and checks what each action
 * leaves in the database, the credential vault and WorkManager. seedAccountWithSchedule writes an
 * account with one strategy schedule and one scanner schedule straight through the DAOs. Adding an
 * account through the form then copies both schedules to the new account under ids of the form
 * <id>:copy:<accountId>, each with unique work that workState reads. Deleting reverses this: the
 * rows, sealed credentials and copies go, and the copied work is cancelled. UI steps wait up to
 * five seconds for text to appear or vanish before the database is read.
 */
package com.solmevio.optionswheelhouse.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.solmevio.optionswheelhouse.MainActivity
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.PremiumLedgerEntity
import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import com.solmevio.optionswheelhouse.security.VaultManager
import com.solmevio.optionswheelhouse.stubs.AppHost.Companion.tab
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(DeviceRunner::class)
@Config(qualifiers = "h891dp")
class AccountsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so the application context is looked up on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()

    @Test
    fun addingTwoAccountsListsBothSealsTheirKeysAndCopiesSchedules() {
        seedAccountWithSchedule()
        addAccount("Alpha", KEY, SECRET)
        addAccount("Beta", "PKLIVE0000000009", "live-secret", live = true)
        // The list shows only the last four characters of each key.
        compose.onNodeWithText("Key ****0001").assertExists()
        compose.onNodeWithText("Key ****0009").assertExists()
        compose.onNodeWithText("Live").assertExists()

        val db = app.database
        val added = runBlocking { db.accountDao().getAll() }.filter { it.id != "seed" }.associateBy { it.name }
        assertEquals(setOf("Alpha", "Beta"), added.keys)
        // Choosing the second radio button stores the account as live, on the alpaca-live broker.
        assertEquals("live" to "alpaca-live", added.getValue("Beta").let { it.environment to it.brokerId })
        added.values.forEach { account ->
            val sealed = runBlocking { db.vaultDao().getByAccount(account.id) }!!
            // The stored iv, tag and ciphertext must open back into the exact key and secret that
            // were typed.
            val creds = app.vaultManager.openCredentials(VaultManager.SealedData(sealed.iv, sealed.tag, sealed.ciphertext))
            assertEquals(if (account.name == "Alpha") KEY to SECRET else "PKLIVE0000000009" to "live-secret", creds.key to creds.secret)
            // The secret does not appear as plain text inside the stored ciphertext.
            assertTrue(sealed.ciphertext.isNotEmpty() && !sealed.ciphertext.contains(creds.secret!!))
            // The seed's schedule was copied to each new account under
            // "seed-wheel:copy:<accountId>", keeping the SPY symbol.
            val copy = runBlocking { db.scheduleDao().getById("seed-wheel:copy:${account.id}") }!!
            assertEquals(account.id to "SPY", copy.accountId to copy.symbol)
            // Strategy work is named "strategy:<schedule id>" and scanner work "scanner:<schedule
            // id>"; both copies are queued.
            assertEquals(WorkInfo.State.ENQUEUED, workState("strategy:${copy.id}"))
            assertEquals(WorkInfo.State.ENQUEUED, workState("scanner:seed-scan:copy:${account.id}"))
        }
    }

    @Test
    fun saveStaysDisabledUntilNameKeyAndSecretAreFilled() {
        compose.onNodeWithText("Add account", useUnmergedTree = true).performClick()
        field("Name").performTextInput("Alpha")
        field("Secret").performTextInput(SECRET)
        // With the key still empty, Save stays disabled.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // Whitespace alone does not count as a filled key.
        field("API key").performTextInput("   ")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        field("API key").performTextInput(KEY)
        compose.onNodeWithText("Save").assertIsEnabled()
        compose.onNodeWithText("Cancel").performClick()
        // Cancel leaves the empty-list message, and no account row was written.
        compose.onNodeWithText("No accounts yet. Add an Alpaca account to start.").assertExists()
        assertEquals(emptyList<AccountEntity>(), runBlocking { app.database.accountDao().getAll() })
    }

    @Test
    fun deletingAnAccountRemovesItItsCredentialsAndItsSchedules() {
        seedAccountWithSchedule()
        addAccount("Alpha", KEY, SECRET)
        val alpha = runBlocking { app.database.accountDao().getAll() }.single { it.name == "Alpha" }
        val copyId = "seed-wheel:copy:${alpha.id}"
        assertEquals(WorkInfo.State.ENQUEUED, workState("strategy:$copyId"))

        // Index 1 is the second Delete button, Alpha's row, listed after Seed.
        compose.onAllNodesWithText("Delete")[1].performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Alpha").fetchSemanticsNodes().isEmpty() }
        val db = app.database
        // Only the seed account remains.
        assertEquals(listOf("seed"), runBlocking { db.accountDao().getAll() }.map { it.id })
        assertNull(runBlocking { db.vaultDao().getByAccount(alpha.id) })
        // The seed's own schedules survive; only the copies were removed.
        assertEquals(listOf("seed-wheel"), runBlocking { db.scheduleDao().getAll() }.map { it.id })
        assertEquals(listOf("seed-scan"), runBlocking { db.scannerScheduleDao().getAll() }.map { it.id })
        // Work for the deleted account's copies is cancelled, not merely left idle.
        assertEquals(WorkInfo.State.CANCELLED, workState("strategy:$copyId"))
        assertEquals(WorkInfo.State.CANCELLED, workState("scanner:seed-scan:copy:${alpha.id}"))
    }

    @Test
    fun tappingAnAccountOpensSchedulesFilteredToIt() {
        seedAccountWithSchedule()
        addAccount("Alpha", KEY, SECRET)
        compose.onNodeWithText("Alpha").performClick()
        // Tapping the row switches to the Schedules tab with a title naming the account.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Schedules: Alpha").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tab("Schedules")).assertIsSelected()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Account: Alpha").fetchSemanticsNodes().isNotEmpty() }
        // The filter hides schedules that belong to other accounts.
        compose.onNodeWithText("Account: Seed").assertDoesNotExist()
    }

    @Test
    fun accountWithPremiumLedgerRowsShowsAllTimeAndTodaySums() {
        val db = app.database
        runBlocking {
            db.accountDao().insert(account("seed", "Seed"))
            db.accountDao().insert(account("debit", "Debit"))
            val today = Instant.now().toString()
            // The third row's stamp is not today, so it counts toward the all-time sum only.
            listOf(150.0 to today, -40.5 to today, 75.25 to "2026-12-10T15:00:00Z").forEachIndexed { i, (amount, at) ->
                db.premiumLedgerDao().insert(PremiumLedgerEntity(accountId = "seed", orderId = "o$i", proposalId = "", symbol = "SPY", kind = "open_short", amount = amount, at = at))
            }
            // The Debit account's only row is also stamped on another day, so its sum for today
            // stays zero.
            db.premiumLedgerDao().insert(PremiumLedgerEntity(accountId = "debit", orderId = "d", proposalId = "", symbol = "SPY", kind = "close_short", amount = -12.5, at = "2026-12-11T15:00:00Z"))
            // A row whose id is already stored is skipped: -1, and the sums below stay.
            assertEquals(-1L, db.premiumLedgerDao().insert(PremiumLedgerEntity(1, "seed", "o9", "", "SPY", "open_short", 1000.0, today)))
        }
        // The screen reads the ledger each time it is shown.
        compose.onNode(tab("Runs")).performClick()
        compose.onNode(tab("Accounts")).performClick()
        // Seed all time: 150 - 40.5 + 75.25 = 184.75.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Net premium all time: $184.75").fetchSemanticsNodes().isNotEmpty() }
        // Seed today: 150 - 40.5 = 109.50.
        compose.onNodeWithText("Net premium today: $109.50").assertExists()
        // A negative sum shows its sign before the dollar sign.
        compose.onNodeWithText("Net premium all time: -$12.50").assertExists()
        compose.onNodeWithText("Net premium today: $0.00").assertExists()
    }

    /**
     * Matches an editable field by its label text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun addAccount(name: String, key: String, secret: String, live: Boolean = false) {
        compose.onNodeWithText("Add account", useUnmergedTree = true).performClick()
        field("Name").performTextInput(name)
        field("API key").performTextInput(key)
        field("Secret").performTextInput(secret)
        // The second radio button selects live.
        if (live) compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        compose.onNodeWithText("Save").performClick()
        // The add is done once the masked key, such as "Key ****0001", shows in the list.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Key ****${key.takeLast(4)}").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun seedAccountWithSchedule() = runBlocking {
        app.database.accountDao().insert(account("seed", "Seed"))
        // The days list holds weekday numbers 1 through 5.
        app.database.scheduleDao().insert(
            ScheduleEntity(id = "seed-wheel", accountId = "seed", name = "Seed Wheel", strategyId = "wheel", symbol = "SPY", scheduleType = "once", time = "10:00", days = listOf(1, 2, 3, 4, 5), enabled = true),
        )
        app.database.scannerScheduleDao().insert(
            ScannerScheduleEntity(id = "seed-scan", accountId = "seed", name = "Movers", scanType = "most-active", scheduleType = "once", time = "09:35", days = listOf(1, 2, 3, 4, 5), enabled = true),
        )
    }

    private fun account(id: String, name: String) =
        AccountEntity(id, name, "Alpaca", "alpaca-paper", "paper", "****SEED", "2026-12-01T15:00:00Z", "2026-12-01T15:00:00Z", true, 1)

    /**
     * single() assumes exactly one work entry under each unique name. get() blocks until
     * WorkManager answers.
     */
    private fun workState(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single().state

    companion object {
        const val KEY = "PKSTANDIN00000000001"
        const val SECRET = "standin-paper-secret-0000000000000000001"

        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
