/*
 * Checks three features of MainActivity: the metrics consent switch and the reports it sends, the
 * help center's lessons, FAQ filtering and support links, and the update banner with the link
 * policy behind it. The ServiceStandIn held in the companion records reports across the whole
 * class, so the consent test compares against a count taken at its start. Help expectations are
 * computed from the same raw JSON resources the app ships, parsed with the app's own serializers.
 * A second class rewrites the update file to an untrusted host and expects the update view model
 * to end in an error state; the file-level helpers read that view model and poll with the main
 * looper idled.
 */
package com.solmevio.optionswheelhouse.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.MainActivity
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.R
import com.solmevio.optionswheelhouse.api.UpdateLinkPolicy
import com.solmevio.optionswheelhouse.stubs.AppHost.Companion.tab
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import com.solmevio.optionswheelhouse.ui.help.FaqDocument
import com.solmevio.optionswheelhouse.ui.help.LearnStrategy
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(DeviceRunner::class)
class MetricsHelpUpdateScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()

    @Test
    fun consentOnSendsASignedReportAndOffSendsNothing() {
        // The service is shared by every test in the class, so reports sent by earlier tests form
        // the baseline.
        val before = service.reports.size
        compose.onNode(tab("Metrics")).performClick()
        // Consent starts off; switching it on is expected to send exactly one report.
        compose.onNode(isToggleable()).assertIsOff().performClick()
        compose.until { service.reports.size == before + 1 }
        val report = service.reports.last().request
        // jsonPrimitive.content yields each field's raw text, so the booleans compare as the
        // string "false".
        assertEquals(listOf("1", "false", "false"), listOf("schemaVersion", "licenseInstalled", "activated").map { report.getValue(it).jsonPrimitive.content })
        // The status line carries a changing time, so only its prefix is matched.
        compose.waitForText { it.startsWith("Last reported: ") }

        compose.onNode(isToggleable()).assertIsOn().performClick()
        compose.onNode(isToggleable()).assertIsOff()
        // The condition is always false, so this waits the full two seconds with the looper idled;
        // runCatching swallows the timeout, giving any stray report time to arrive before the
        // count is checked.
        runCatching { compose.waitUntil(2_000) { compose.waitForIdle(); false } }
        assertEquals(before + 1, service.reports.size)
    }

    @Test
    fun helpShowsTheShippedLessonsAndFaqWithSearchCategoriesAndSupportLinks() {
        // ignoreUnknownKeys lets the resources carry fields these classes do not declare.
        val json = Json { ignoreUnknownKeys = true }
        val lessons = json.decodeFromString(ListSerializer(LearnStrategy.serializer()), raw(R.raw.help_learn))
        val faq = json.decodeFromString(FaqDocument.serializer(), raw(R.raw.help_faq))
        compose.onNodeWithContentDescription("Open help center").performClick()
        compose.waitForText { it == "Strategy learning center" }
        // Reaching both the first and the last lesson name shows the whole shipped list is
        // rendered.
        scrollTo(lessons.first().name)
        scrollTo(lessons.last().name)

        compose.onNodeWithText("FAQ").performClick()
        val total = faq.items.size
        // Each category entry is a list whose first item is its name; its second item is shown
        // before the name on that category's chip.
        val (firstCategory, secondCategory) = faq.categories.take(2).map { it[0] }
        text("Search all $total answers or browse one topic at a time.").assertExists()
        // The first category is expected to be selected when the FAQ opens, so the count shows its
        // items out of the total.
        scrollTo("Showing ${faq.items.count { it.category == firstCategory }} of $total questions")
        compose.onNodeWithText("${faq.categories[1][1]} $secondCategory").performSemanticsAction(SemanticsActions.OnClick)
        val second = faq.items.filter { it.category == secondCategory }
        scrollTo("Showing ${second.size} of $total questions")
        scrollTo(second.last().question)
        // After switching category, the first category's questions are no longer composed.
        text(faq.items.first { it.category == firstCategory }.question).assertDoesNotExist()

        scrollTo("Search FAQ")
        compose.onNode(hasSetTextAction() and hasText("Search FAQ")).performTextInput("Keystore")
        // The expected matches search question and HTML answer, ignoring case; single() requires
        // the shipped FAQ to hold exactly one match.
        val matches = faq.items.filter { "${it.question} ${it.answerHtml}".contains("Keystore", ignoreCase = true) }
        scrollTo("Showing ${matches.size} of $total questions")
        scrollTo(matches.single().question)
        scrollTo("Search FAQ")
        // Clearing the search falls back to the selected second category, not to all questions.
        compose.onNode(hasSetTextAction() and hasText("Search FAQ")).performTextClearance()
        scrollTo("Showing ${second.size} of $total questions")

        compose.onNodeWithText("Support").performClick()
        listOf(
            "Email support" to "mailto:support@helpdesk.example",
            "Open how-to guide" to "https://helpdesk.example/how-to-use.html",
            "Open community guidelines" to "https://helpdesk.example/community.html?source=android",
        ).forEach { (button, target) ->
            scrollTo(button)
            compose.onNodeWithText(button).performSemanticsAction(SemanticsActions.OnClick)
            // nextStartedActivity removes the intent it returns, so each button's check sees only
            // its own launch.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            // Only a ?subject= query is cut off, so the email link loses its subject while the
            // community link keeps its ?source=android query.
            assertEquals(target, started.dataString!!.substringBefore("?subject="))
        }
    }

    @Test
    fun aHigherVersionOnTheTrustedHostShowsTheBannerUntilDismissed() {
        // The update check runs when the app starts; the service file is expected to advertise
        // version 1.1.0 with version code 2.
        compose.waitForText { it == "Update Available: 1.1.0" }
        assertEquals(2, (compose.updateState() as UpdateState.UpdateAvailable).metadata.latestVersionCode)
        compose.onNodeWithText("Update").performClick()
        // Tapping Update is expected to open the advertised download page on the trusted host.
        assertEquals("https://northwind.example/options-wheelhouse/download", shadowOf(app).nextStartedActivity.dataString)
        compose.onNodeWithText("Dismiss").performClick()
        compose.onNodeWithText("Update Available: 1.1.0").assertDoesNotExist()
    }

    @Test
    fun updateLinksAreTrustedOnlyAsPlainHttpsOnTheMakersHost() {
        // An uppercase scheme and host, an explicit port 443 and a query string are all still
        // accepted.
        UpdateLinkPolicy.requireTrusted("https://northwind.example/options-wheelhouse/download")
        UpdateLinkPolicy.requireTrusted("HTTPS://NORTHWIND.EXAMPLE:443/download?version=2")
        // Refused in turn: plain http, a longer host that only begins with the trusted name, user
        // info, another port, a fragment, a relative path and a host containing a space.
        listOf(
            "http://northwind.example/download",
            "https://northwind.example.attacker.example/download",
            "https://user@northwind.example/download",
            "https://northwind.example:8443/download",
            "https://northwind.example/download#fragment",
            "/relative/download",
            "https://northwind example/download",
        ).forEach { url ->
            val refused = runCatching { UpdateLinkPolicy.requireTrusted(url) }.exceptionOrNull()
            // The URL is the assertion message, so a failure names the link that slipped through;
            // a link that throws nothing leaves the message null and fails too.
            assertEquals(url, "The update download link is not hosted by Northwind Apps.", refused?.message)
        }
    }

    /**
     * Reads the whole raw resource as text; use closes the reader.
     */
    private fun raw(id: Int) = app.resources.openRawResource(id).bufferedReader().use { it.readText() }

    private fun text(value: String) = compose.onNode(hasText(value), useUnmergedTree = true)

    /** Scrolls the screen's vertical list (not the FAQ's chip row) to the node showing [value]. */
    private fun scrollTo(value: String) = compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        .performScrollToNode(hasText(value))

    companion object {
        // Held in the companion so tests can read the reports it received; it is built once and
        // lives for the whole class.
        val service = ServiceStandIn(File("stubs/data/app-update.json"))

        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), service)
    }
}

/** The same app, its update stand-in publishing the higher version on a host UpdateLinkPolicy does not trust. */
@RunWith(DeviceRunner::class)
class UntrustedUpdateLinkScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun anUntrustedUpdateLinkShowsNoBanner() {
        // The update check finishes asynchronously, so the test polls the view model until it
        // reports an error.
        compose.until { compose.updateState() is UpdateState.Error }
        assertEquals(UpdateState.Error("The update download link is not hosted by Northwind Apps."), compose.updateState())
        compose.onNodeWithText("Update Available: 1.1.0").assertDoesNotExist()
        compose.onNodeWithText("Dismiss").assertDoesNotExist()
    }

    companion object {
        lateinit var service: ServiceStandIn

        @BeforeClass
        @JvmStatic
        fun standIns() {
            // A temporary copy, removed when the JVM exits, so the shared data file is left
            // unchanged.
            val update = File.createTempFile("app-update", ".json").apply { deleteOnExit() }
            // Only the host prefix is rewritten, so the higher version is still advertised but its
            // download link now fails UpdateLinkPolicy.
            update.writeText(File("stubs/data/app-update.json").readText().replace("https://northwind.example/", "https://northwind.example.attacker.example/"))
            service = ServiceStandIn(update)
            StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), service)
        }
    }
}

/** The state of the activity's UpdateViewModel, the one MainScreen made. */
private fun AndroidComposeTestRule<*, MainActivity>.updateState(): UpdateState =
    ViewModelProvider(activity.viewModelStore, ViewModelProvider.NewInstanceFactory())[UpdateViewModel::class.java].updateState.value

/** Idles the main looper on each try: the screens' database and network calls resume there. */
private fun AndroidComposeTestRule<*, *>.until(condition: () -> Boolean) = waitUntil(20_000) { waitForIdle(); condition() }

/**
 * Matches any node in the unmerged tree whose text list holds an entry satisfying the predicate;
 * orEmpty treats a node without text as having no entries.
 */
private fun AndroidComposeTestRule<*, *>.waitForText(predicate: (String) -> Boolean) = until {
    onAllNodes(SemanticsMatcher("text") { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { predicate(it.text) } }, useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()
}
