package com.sysatra.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.share.ShareReceiveActivity
import java.io.File
import java.io.PrintStream
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The host of the start command (README): runs the app as a user starts it, on Robolectric, and plays the
 * steps of a file, one a line: `tap TEXT`, `type TEXT` (into the focused text field, else the first one),
 * `back`, `wait MILLISECONDS`, `screenshot NAME`. After each step it writes a PNG of the window and the texts
 * on screen into the output folder, beside the app's log (app.log).
 *
 * System properties: sysatra.host.steps (the file), sysatra.host.out (the folder, default target/host),
 * sysatra.host.intent (a URI to open, or `share:FILE[,FILE…]` to share image files into the app).
 * It is run only by name (`-Dtest=AppHost`), never in the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val out = File(System.getProperty("sysatra.host.out") ?: "target/host").apply { mkdirs() }
        ShadowLog.stream = PrintStream(File(out, "app.log"))
        val steps = System.getProperty("sysatra.host.steps")?.let { File(it).readLines() }.orEmpty()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val scenario = launch(System.getProperty("sysatra.host.intent"))
        settle(500)
        record(out, "00-start", scenario)
        steps.forEachIndexed { index, step ->
            val (verb, arg) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> compose.onAllNodesWithText(arg, useUnmergedTree = true)[0].performClick()
                "type" -> {
                    val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
                    val field = if (focused.fetchSemanticsNodes().isNotEmpty()) focused[0]
                    else compose.onAllNodes(hasSetTextAction())[0]
                    field.performTextInput(arg)
                }
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> settle(arg.toLong())
                "screenshot" -> Unit
                else -> error("unknown step: $step")
            }
            settle(300)
            val name = if (verb == "screenshot") arg else verb
            record(out, "%02d-%s".format(index + 1, name.replace(Regex("[^A-Za-z0-9_-]"), "_")), scenario)
        }
        scenario.close()
    }

    private fun launch(target: String?): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        if (target == null) return ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))
        if (target.startsWith("share:")) {
            val uris = target.removePrefix("share:").split(",").map { Uri.fromFile(File(it).absoluteFile) }
            val intent = Intent(context, ShareReceiveActivity::class.java).setType("image/*")
            if (uris.size == 1) intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            else intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            ActivityScenario.launch<ShareReceiveActivity>(intent).close()
            return ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target)).setClass(context, MainActivity::class.java)
        return ActivityScenario.launch<MainActivity>(intent)
    }

    /** Lets background work run for [millis] while the main looper and Compose catch up. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    private fun record(out: File, name: String, scenario: ActivityScenario<MainActivity>) {
        var picture: Bitmap? = null
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            if (view.width > 0 && view.height > 0) {
                picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    .also { view.draw(Canvas(it)) }
            }
        }
        picture?.let { bitmap -> File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
        File(out, "$name.txt").writeText(texts.joinToString("\n"))
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
