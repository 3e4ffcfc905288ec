package com.sysatra.host

import android.app.Activity
import android.content.ClipData
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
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
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The host of the start command (README): runs the app as a user starts it, on Robolectric, on a device with
 * internet, and plays the steps of a file, one a line: `tap TEXT` (the node with that text or content
 * description, else the first containing it, scrolled into view; of several, the first on screen in the top window
 * that is clickable or inside a clickable), `type TEXT` (into the focused text field, else the first one), `enter` (that
 * field's keyboard action), `code` (types the SMS code the stand-in server last printed to server.log), `allow` /
 * `deny` (answers the app's last permission request), `pick [NAME[,NAME…]]` (answers the app's last photo picker
 * request with those images of the gallery, or cancels it), `share NAME[,NAME…]` (shares those images of the gallery
 * into the running app), `back` (to the top window), `wait MILLISECONDS`,
 * `screenshot NAME`. After each step it writes a PNG of the app's windows and the texts on screen into the
 * output folder, beside the app's log (app.log), where an exception the app doesn't catch is written as a
 * device logs it.
 *
 * System properties: sysatra.host.steps (the file), sysatra.host.out (the folder, default target/host),
 * sysatra.host.intent (a URI to open, or `share:NAME[,NAME…]` to share images of the gallery into the app),
 * sysatra.host.photos (a folder of images that the device's MediaStore lists as its gallery).
 * It is run only by name (`-Dtest=AppHost`), never in the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi") // a phone's screen: Robolectric's default 320x470 dp leaves the Photos grid no room
class AppHost {
    // The app's composition coroutines (LaunchedEffect, rememberCoroutineScope) run on the main thread, as on a phone:
    // on the rule's default unconfined dispatcher they went on on the thread that resumed them (an IO thread after a
    // withContext). Their queue runs on the main thread whenever the host waits for the app (an idling resource) and as
    // time passes (settle). The rule reads this dispatcher from its effect context, which adds nothing else to the
    // compositions' context: the dispatcher itself, added there, stood beside the rule's own interceptor, and an
    // effect's withContext(Dispatchers.IO) stayed on the main thread.
    private val effects = StandardTestDispatcher()

    @get:Rule
    val compose = createEmptyComposeRule(object : CoroutineContext {
        @Suppress("UNCHECKED_CAST")
        override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>) = effects.takeIf { key === ContinuationInterceptor } as E?
        override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R) = initial
        override fun plus(context: CoroutineContext) = context
        override fun minusKey(key: CoroutineContext.Key<*>) = this
    })

    @Test
    fun run() {
        val out = File(System.getProperty("sysatra.host.out") ?: "target/host").apply { mkdirs() }
        ShadowLog.stream = PrintStream(File(out, "app.log"))
        val crash = Thread.UncaughtExceptionHandler { thread, error -> Log.e("AndroidRuntime", "FATAL EXCEPTION: ${thread.name}", error) }
        Thread.setDefaultUncaughtExceptionHandler(crash)
        Thread.currentThread().uncaughtExceptionHandler = crash
        deviceOnline(ApplicationProvider.getApplicationContext())
        IdlingRegistry.getInstance().register(object : IdlingResource {
            override fun getName() = "composition coroutines"
            override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
            override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
        })
        // A window takes the size it asks for, placed by its gravity, as a phone's window manager places a dialog (given the
        // whole screen, a dialog narrower than it is measured at two widths in every layout pass, and a text field in it never settles).
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        System.getProperty("sysatra.host.photos")?.let { gallery(File(it), File(out, "gallery")) }
        val steps = System.getProperty("sysatra.host.steps")?.let { File(it).readLines() }.orEmpty()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val scenario = launch(System.getProperty("sysatra.host.intent"))
        settle(500)
        record(out, "00-start")
        steps.forEachIndexed { index, step ->
            val (verb, arg) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> tap(arg)
                "type" -> type(arg)
                "enter" -> field().performImeAction()
                "code" -> type(Regex("SMS code for .*: (\\d+)").findAll(File(out, "server.log").readText()).last().groupValues[1])
                "allow", "deny" -> answer(scenario, verb == "allow")
                "pick" -> pick(scenario, arg)
                "share" -> share(scenario, arg)
                "back" -> back()
                "wait" -> settle(arg.toLong())
                "screenshot" -> Unit
                else -> error("unknown step: $step")
            }
            settle(300)
            val name = if (verb == "screenshot") arg else verb
            record(out, "%02d-%s".format(index + 1, name.replace(Regex("[^A-Za-z0-9_-]"), "_")))
        }
        scenario.close()
    }

    private fun tap(text: String) {
        val nodes = listOf(false, true).map { part ->
            compose.onAllNodes(hasText(text, substring = part) or hasContentDescription(text, substring = part), useUnmergedTree = true)
        }.first { it.fetchSemanticsNodes().isNotEmpty() }
        val clickable = hasClickAction() or hasAnyAncestor(hasClickAction())
        val found = nodes.fetchSemanticsNodes()
        val windows = windows()
        // As a phone's touch reaches only the top window (a dialog over a sheet over the app): the first there.
        val top = found.indices.filter { !found[it].boundsInRoot.isEmpty && clickable.matches(found[it]) }
            .maxByOrNull { windows.indexOf((found[it].root as? ViewRootForTest)?.view?.rootView) }
        val node = nodes[top ?: 0]
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    private fun type(text: String) {
        field().performTextInput(text)
    }

    /** The focused text field, else the first one. */
    private fun field(): SemanticsNodeInteraction {
        val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
        return if (focused.fetchSemanticsNodes().isNotEmpty()) focused[0] else compose.onAllNodes(hasSetTextAction())[0]
    }

    /** Presses the device's back key on the app's top window (a dialog's, a sheet's, else the activity's), as a phone does. */
    private fun back() {
        val top = windows().last()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
    }

    /** The root views of the app's windows on screen, bottom first. */
    private fun windows() = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown && it.width > 0 && it.height > 0 }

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
     * Answers the photo picker request that the app last launched, as the system's picker does: it covers the app
     * (paused), returns the gallery's URIs of the images [names] (the one picked, or several as clip data), or
     * cancels when none is named, and closes (resumed).
     */
    private fun pick(scenario: ActivityScenario<MainActivity>, names: String) {
        val uris = galleryUris(names)
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.onActivity { activity ->
            val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .lastOrNull { it.intent.action == MediaStore.ACTION_PICK_IMAGES } ?: error("the app launched no photo picker")
            val result = Intent()
            if (!request.intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX)) result.data = uris.firstOrNull()
            else if (uris.isNotEmpty()) {
                result.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
            val code = if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK
            activity.activityResultRegistry.dispatchResult(request.requestCode, code, result)
        }
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Shares the gallery's images [names] into the running app, as a gallery app does: ShareReceiveActivity covers
     * the app (paused), queues them and finishes, and the app is back (resumed).
     */
    private fun share(scenario: ActivityScenario<MainActivity>, names: String) {
        scenario.moveToState(Lifecycle.State.STARTED)
        share(names)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /** Shares the gallery's images [names] through ShareReceiveActivity, one by ACTION_SEND, several by ACTION_SEND_MULTIPLE. */
    private fun share(names: String) {
        val uris = galleryUris(names)
        val intent = Intent(ApplicationProvider.getApplicationContext(), ShareReceiveActivity::class.java).setType("image/*")
        if (uris.size == 1) intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        ActivityScenario.launch<ShareReceiveActivity>(intent).close()
    }

    /** The gallery's URIs (content://media/external/images/media/ID) of the images named in [names], comma-separated. */
    private fun galleryUris(names: String): List<Uri> = names.split(",").map { it.trim() }.filter { it.isNotEmpty() }.map { name ->
        val row = FakeMediaStore.images.firstOrNull { it[MediaStore.MediaColumns.DISPLAY_NAME] == name }
            ?: error("no image $name in the gallery")
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getValue(MediaStore.MediaColumns._ID) as Long)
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
            share(target.removePrefix("share:"))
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
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    /** Writes a PNG of the app's windows, each drawn where it stands on the screen, top last, and the texts on screen. */
    private fun record(out: File, name: String) {
        val windows = windows()
        if (windows.isNotEmpty()) {
            val screen = ApplicationProvider.getApplicationContext<android.content.Context>().resources.displayMetrics
            val bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            windows.forEach { view ->
                val window = view.layoutParams as WindowManager.LayoutParams
                if (window.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb(window.dimAmount, 0f, 0f, 0f))
                }
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
        File(out, "$name.txt").writeText(texts.joinToString("\n"))
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
