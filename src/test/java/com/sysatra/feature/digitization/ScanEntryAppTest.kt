package com.sysatra.feature.digitization

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.R
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.digitization.ScanPages.page
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Photos tab → camera icon → the scan entry sheet → a photo imported from the library. */
@RunWith(RobolectricTestRunner::class)
class ScanEntryAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Order 0 runs this grant before the app rule (order 1) starts the app.
     */
    @get:Rule(order = 0)
    val photoAccess = object : ExternalResource() {
        override fun before() = shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    @get:Rule(order = 1)
    val app = SignedInTabs()

    private fun text(id: Int) = context.getString(id)

    /**
     * Waits up to 15 s for at least one node with the text; fetchSemanticsNodes returns an empty
     * list rather than failing while the text is absent.
     */
    private fun awaitText(id: Int) =
        app.compose.waitUntil(15_000) { app.compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty() }

    /** The next photo picker started, past other requests (the notification permission prompt). */
    private fun awaitPicker(activity: ShadowActivity): ShadowActivity.IntentForResult {
        var picker: ShadowActivity.IntentForResult? = null
        app.compose.waitUntil(15_000) {
            // Drains the intents started for result and drops those whose action is not
            // ACTION_PICK_IMAGES; waitUntil repeats this until a picker turns up.
            while (picker == null && activity.peekNextStartedActivityForResult() != null) {
                picker = activity.nextStartedActivityForResult.takeIf { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
            }
            picker != null
        }
        // waitUntil throws on timeout, so reaching this line means a picker was found.
        return picker!!
    }

    @Test
    fun aLibraryPhotoPickedFromTheEntrySheetOpensTheCropEditorAndReselectPicksAgain() {
        val activity = shadowOf(app.compose.activity)
        app.compose.onNodeWithContentDescription(text(R.string.timeline_cd_scan_old_photos)).performClick()
        awaitText(DigitizationStrings.entryImportTitleRes())
        app.compose.onNodeWithText(text(DigitizationStrings.entryImportTitleRes())).performClick()

        // The sheet closes, then the system photo picker opens; the picked photo goes to the crop editor.
        val picker = awaitPicker(activity)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
        val file = File(context.cacheDir, "picked.jpg")
        // An 800×600 page with one print in the lower right.
        file.outputStream().use { page(800, 600, intArrayOf(440, 320, 700, 520)).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // RESULT_OK with the file URI as data is what the flow receives from the picker.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        awaitText(R.string.digit_crop_title_import)

        // Reselect drops the photo and opens the picker again.
        app.compose.onNodeWithText(text(DigitizationFlowState(inputSource = ScanInputSource.PhotoLibrary).cropRetakeButtonTitleRes))
            .performClick()
        // A second picker intent shows that reselect opened the picker again.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, awaitPicker(activity).intent.action)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
