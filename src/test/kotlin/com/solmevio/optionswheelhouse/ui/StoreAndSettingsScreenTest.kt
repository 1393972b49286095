/*
 * Drives MainActivity's Compose screens against the broker and service data that the class setup
 * points the app at before any test runs. Each test picks a tab and waits for text that appears
 * asynchronously. It then checks what the screen shows and what reached the database, shared
 * preferences or Robolectric's record of started activities. The Store tests cover product badges,
 * prices, the checkout launch and a rejected licence. The Settings tests cover licence import, the
 * market-data feed choice and an encrypted backup round trip through the document picker.
 */
package com.solmevio.optionswheelhouse.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.MainActivity
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.api.OptionDataFeed
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.stubs.AppHost.Companion.tab
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(DeviceRunner::class)
class StoreAndSettingsScreenTest {
    /**
     * Launches a fresh MainActivity for each test, so every test starts on the default screen and
     * must open its own tab.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each access asks ApplicationProvider again rather than holding a reference
     * captured when the test object was built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()

    @Test
    fun storeShowsFreeProductsPricesAndOpensCheckout() {
        // With no licence installed, the header reads No Active License and no entitlement list is
        // rendered, yet free products still carry a Licensed badge.
        compose.onNode(tab("Store")).performClick()
        waitForText("No Active License")
        text("Entitlements:").assertDoesNotExist()
        // Product cards sit in a scrolling container, so each one is scrolled to before its badge
        // or price can be matched.
        scrollStoreTo("Wheel Strategy")
        text("Licensed", sibling = "Wheel Strategy").assertExists()
        scrollStoreTo("Buy Call, Monitor, Then Sell")
        text("$29.00", sibling = "Buy Call, Monitor, Then Sell").assertExists()
        // Only unlicensed paid products offer Get Access, and clicking it must start an external
        // view intent, which Robolectric records instead of launching.
        compose.onNode(hasText("Get Access →") and hasAnySibling(hasText("Buy Call, Monitor, Then Sell"))).performClick()
        val started = shadowOf(app).nextStartedActivity
        // Comparing action and address as one pair reports both in a single failure, and the
        // product query parameter must carry the product id strategy:long-call.
        assertEquals(Intent.ACTION_VIEW to "https://store.example/checkout.html?product=strategy:long-call", started.action to started.dataString)
        scrollStoreTo("Most-Active List Generator")
        text("Licensed", sibling = "Most-Active List Generator").assertExists()
        // A free product has no purchase button at all, not merely a disabled one.
        compose.onNode(hasText("Get Access →") and hasAnySibling(hasText("Most-Active List Generator"))).assertDoesNotExist()
    }

    @Test
    fun storeShowsTheErrorOfALicenceWhoseSignatureFails() {
        compose.onNode(tab("Store")).performClick()
        waitForText("No Active License")
        // The paste dialog has one text field, so hasSetTextAction alone is enough to find it.
        compose.onNodeWithContentDescription("Paste license").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(FORGED)
        compose.onNodeWithText("Import").performClick()
        // The failed signature check replaces the licence status with an error, and Retry brings
        // the No Active License state back.
        waitForText("Error: License signature is invalid.")
        compose.onNodeWithText("Retry").performClick()
        waitForText("No Active License")
        // Nothing from the rejected document may be stored: the licence row is either absent or
        // holds empty JSON.
        assertTrue(runBlocking { app.database.licenseDao().getLicense() }?.licenseJson.isNullOrEmpty())
    }

    @Test
    fun settingsRefusesAnUnsignedLicenceAndKeepsTheOptionFeed() {
        compose.onNode(tab("Settings")).performClick()
        compose.onNodeWithText("Import license").performScrollTo().performClick()
        // Import stays disabled while the blob field is empty.
        compose.onNodeWithText("Import").assertIsNotEnabled()
        // A licence with an empty signature fails the same signature check as a forged one, and
        // Settings shows the message inline while still reporting no licence.
        compose.onNode(hasSetTextAction() and hasText("License blob (JSON)")).performTextInput(UNSIGNED)
        compose.onNodeWithText("Import").performClick()
        waitForText("License signature is invalid.")
        text("No license installed.").assertExists()
        assertFalse(runBlocking { app.licenseManager.getLicenseState() }.isValid)

        // The feed starts at INDICATIVE, and choosing the second radio button both stores OPRA and
        // shows the access warning.
        compose.onNodeWithText("Market data").performClick()
        assertEquals(OptionDataFeed.INDICATIVE, OptionDataFeed.get(app))
        // The OnClick semantics action calls the radio button's click handler directly, without
        // needing a touch on screen.
        radio(1).performSemanticsAction(SemanticsActions.OnClick)
        waitForText("OPRA consolidated quotes require Alpaca data access. If access is unavailable, option snapshot requests fail; review Run History.")
        assertEquals(OptionDataFeed.OPRA, OptionDataFeed.get(app))
        // Leaving Settings and coming back rebuilds the Market data section, so the selected radio
        // button has to reflect the stored feed.
        compose.onNode(tab("Store")).performClick()
        compose.onNode(tab("Settings")).performClick()
        compose.onNodeWithText("Market data").performClick()
        radio(1).assertIsSelected()
    }

    @Test
    fun encryptedBackupIsWrittenThroughThePickerAndRestoredForReview() {
        // The account is inserted directly so the backup holds something recognisable; its name is
        // later searched for in the written bytes.
        val account = AccountEntity("acc-1", "Paper One", "alpaca", "alpaca-paper", "paper", "****0001", "2026-12-01T00:00:00Z", "2026-12-01T00:00:00Z", true, 1)
        runBlocking { app.database.accountDao().insert(account) }
        // The document the picker hands back: the resolver writes and reads it as a provider would.
        val document = Uri.parse("content://com.solmevio.test.documents/backup.owhbackup")
        // Both registrations share one buffer, so the restore reads back exactly the bytes the
        // export wrote.
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        shadowOf(app.contentResolver).registerInputStreamSupplier(document) { ByteArrayInputStream(written.toByteArray()) }
        compose.onNode(tab("Settings")).performClick()
        compose.onNodeWithText("About").performClick()

        compose.onNodeWithText("Create encrypted backup").performScrollTo().performClick()
        // The passphrase typed so far has 11 characters and saving stays disabled; one more
        // character makes 12 and enables it.
        compose.onNode(hasSetTextAction() and hasText("Passphrase")).performTextInput("eleven char")
        compose.onNodeWithText("Encrypt and save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Passphrase")).performTextInput("s")
        compose.onNodeWithText("Encrypt and save").assertIsEnabled().performClick()
        // The screen starts the create-document picker for a result, and answerPicker replies with
        // the registered URI as if the user had chosen it.
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, document)
        waitForText("Encrypted backup exported.")
        // A non-empty file that does not contain the account name shows the data was written
        // encrypted rather than as readable text.
        assertTrue(written.size() > 0 && !written.toString(Charsets.UTF_8).contains("Paper One"))

        // Deleting the account first means it can only reappear through the restore.
        runBlocking { app.database.accountDao().delete(account) }
        compose.onNodeWithText("Choose backup").performScrollTo().performClick()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, document)
        waitForText("Restore encrypted backup")
        // The same 12-character passphrase that encrypted the backup decrypts it.
        compose.onNode(hasSetTextAction() and hasText("Passphrase")).performTextInput("eleven chars")
        compose.onNodeWithText("Replace and restore").performClick()
        waitForText("1 account(s) restored. Review accounts and enable schedules when ready.")
        text("Restored data needs review. Trading, scanning, and account monitoring are paused.").assertExists()
        // The restored row must equal the original field for field, and the restore must leave
        // review_pending set while the paused notice is shown.
        assertEquals(listOf(account), runBlocking { app.database.accountDao().getAll() })
        assertTrue(reviewPending())

        // Confirming the review is what clears the flag.
        compose.onNodeWithText("Review imported schedules").performScrollTo().performClick()
        waitForText("Review complete. Enable only the schedules you intend to run.")
        assertFalse(reviewPending())
    }

    /** Answers the document picker the screen started with [uri], as the system picker would. */
    private fun answerPicker(action: String, uri: Uri) {
        val activity = shadowOf(compose.activity)
        // Polls because the picker starts after asynchronous work; peeking leaves the request
        // queued so the next line can take it.
        until { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        // Checking the action tells an open-document request apart from a create-document one.
        assertEquals(action, request.intent.action)
        // A RESULT_OK reply carrying the URI as data is delivered to the activity's result
        // callback as a successful pick.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Reads the flag the restore flow sets, and returns false when the preference was never
     * written.
     */
    private fun reviewPending() =
        app.getSharedPreferences("portable_restore_safety", Context.MODE_PRIVATE).getBoolean("review_pending", false)

    /**
     * Counts radio buttons across the whole current tree, so index 1 is the second radio button on
     * screen.
     */
    private fun radio(index: Int) =
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[index]

    /**
     * Scrolls the container that supports scroll-to-node until a node with that text is composed.
     */
    private fun scrollStoreTo(name: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))

    /**
     * Searches the unmerged tree so text inside merged cards or buttons is found as its own node;
     * a sibling limits the match to the card that also shows that text.
     */
    private fun text(value: String, sibling: String? = null) = compose.onNode(
        if (sibling == null) hasText(value) else hasText(value) and hasAnySibling(hasText(sibling)),
        useUnmergedTree = true,
    )

    /**
     * Counts nodes instead of asserting, so a missing node returns false and polling continues.
     */
    private fun waitForText(value: String) = until { compose.onAllNodes(hasText(value), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Idles the main looper on each try: the screens' database and network calls resume there. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }

    companion object {
        /** A licence document for a paid product whose signature is not the maker's. */
        const val FORGED = """{"payload":{"licenseId":"L-1","products":["strategy:long-call"]},"signature":"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=="}"""
        /**
         * The signature is empty, so the import must be refused even though the payload names a
         * product.
         */
        const val UNSIGNED = """{"payload":{"licenseId":"L-2","products":["scan:long-call"]},"signature":""}"""

        /**
         * Runs once for the whole class, so every test shares the broker data under stubs/data and
         * the one update document.
         */
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
