// The start command's host, run by stubs/start.sh (not part of the test suite): Robolectric is the
// app's host here. Starts the stand-ins on localhost ports with the sample data in stubs/data,
// points the app's hosts setting at them, launches the real OptionsWheelhouseApp and MainActivity,
// opens the screen named by the system property "screen" (default Accounts), prints the text it
// shows and writes target/start/<Screen>.txt and .png.
package com.solmevio.optionswheelhouse.stubs

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.view.captureToBitmapAsync
import com.solmevio.optionswheelhouse.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(DeviceRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppHost {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        val screen = System.getProperty("screen", "Accounts")
        when (screen) {
            "Accounts" -> Unit
            "Help" -> compose.onNodeWithContentDescription("Open help center").performClick()
            else -> compose.onNode(tab(screen)).performClick()
        }
        compose.waitForIdle()
        // A screen that loads from the database shows a progress indicator until its first rows.
        runCatching { compose.waitUntil(10_000) { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() } }
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val out = File("target/start").apply { mkdirs() }
        File(out, "$screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        val capture = compose.activity.window.decorView.captureToBitmapAsync()
        shadowOf(Looper.getMainLooper()).idle()
        File(out, "$screen.png").outputStream().use {
            capture.get(30, TimeUnit.SECONDS).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    companion object {
        /** The bottom bar's tab labelled [label]. */
        fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            val data = File("stubs/data")
            StandIns.pointAppAt(BrokerStandIn(data), ServiceStandIn(File(data, "app-update.json")))
        }
    }
}
