package com.sysatra.host

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.feature.albums.deviceOnline
import com.sysatra.feature.timeline.FakeMediaStore
import com.sysatra.share.ShareReceiveActivity
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The host of the start command (README): runs the app as a user starts it, on Robolectric, on a device with
 * internet, and plays the steps of a file, one a line: `tap TEXT` (the node with that text or content
 * description, else the first containing it, scrolled into view), `type TEXT` (into the focused text field,
 * else the first one), `code` (types the SMS code the stand-in server last printed to server.log), `allow` /
 * `deny` (answers the app's last permission request), `back`, `wait MILLISECONDS`, `screenshot NAME`. After
 * each step it writes a PNG of the window and the texts on screen into the output folder, beside the app's
 * log (app.log), where an exception the app doesn't catch is written as a device logs it.
 *
 * System properties: sysatra.host.steps (the file), sysatra.host.out (the folder, default target/host),
 * sysatra.host.intent (a URI to open, or `share:FILE[,FILE…]` to share image files into the app),
 * sysatra.host.photos (a folder of images that the device's MediaStore lists as its gallery).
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
        val crash = Thread.UncaughtExceptionHandler { thread, error -> Log.e("AndroidRuntime", "FATAL EXCEPTION: ${thread.name}", error) }
        Thread.setDefaultUncaughtExceptionHandler(crash)
        Thread.currentThread().uncaughtExceptionHandler = crash
        deviceOnline(ApplicationProvider.getApplicationContext())
        System.getProperty("sysatra.host.photos")?.let { gallery(File(it), File(out, "gallery")) }
        val steps = System.getProperty("sysatra.host.steps")?.let { File(it).readLines() }.orEmpty()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val scenario = launch(System.getProperty("sysatra.host.intent"))
        settle(500)
        record(out, "00-start", scenario)
        steps.forEachIndexed { index, step ->
            val (verb, arg) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> tap(arg)
                "type" -> type(arg)
                "code" -> type(Regex("SMS code for .*: (\\d+)").findAll(File(out, "server.log").readText()).last().groupValues[1])
                "allow", "deny" -> answer(scenario, verb == "allow")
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

    private fun tap(text: String) {
        val node = listOf(false, true).map { part ->
            compose.onAllNodes(hasText(text, substring = part) or hasContentDescription(text, substring = part), useUnmergedTree = true)
        }.first { it.fetchSemanticsNodes().isNotEmpty() }[0]
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    private fun type(text: String) {
        val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
        val field = if (focused.fetchSemanticsNodes().isNotEmpty()) focused[0] else compose.onAllNodes(hasSetTextAction())[0]
        field.performTextInput(text)
    }

    /**
     * Answers the permission request that the app last launched, as the system's dialog does: it covers the app
     * (paused), grants or denies, reports to the app and closes (resumed).
     */
    private fun answer(scenario: ActivityScenario<MainActivity>, allow: Boolean) {
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission ?: error("the app requested no permission")
            val permissions = request.requestedPermissions
            if (allow) shadowOf(activity.application).grantPermissions(*permissions) else shadowOf(activity.application).denyPermissions(*permissions)
            val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        }
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Lists the images of [folder] as the device's MediaStore does: taken at their EXIF date (else when last changed), in
     * the album of their folder; the images that the app saves to the gallery are written under [saved].
     */
    private fun gallery(folder: File, saved: File) {
        val exifDate = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")
        val rows = folder.listFiles().orEmpty().sortedBy { it.name }.mapNotNull { file ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(file.path, it) }
            if (bounds.outWidth <= 0) return@mapNotNull null
            val taken = runCatching {
                LocalDateTime.parse(ExifInterface(file).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL), exifDate)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrDefault(file.lastModified())
            mapOf(
                MediaStore.MediaColumns.DATE_TAKEN to taken, MediaStore.MediaColumns.DATE_ADDED to taken / 1000,
                MediaStore.MediaColumns.DISPLAY_NAME to file.name, MediaStore.MediaColumns.MIME_TYPE to bounds.outMimeType,
                MediaStore.MediaColumns.WIDTH to bounds.outWidth, MediaStore.MediaColumns.HEIGHT to bounds.outHeight,
                MediaStore.MediaColumns.SIZE to file.length(),
            ) + FakeMediaStore.fileColumns(folder.absoluteFile.parentFile, file)
        }
        FakeMediaStore.install(*rows.mapIndexed { index, row -> row + (MediaStore.MediaColumns._ID to index + 1L) }.toTypedArray())
        FakeMediaStore.volume = saved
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
