/*
 * Sets up, before SignedInTabs launches, one fake MediaStore image with id 53 dated today and
 * backed by a real 32×24 JPEG in the cache directory, grants READ_MEDIA_IMAGES, and upserts a
 * matching indexed row with memory score 0.9 and optional coordinates. The `more` block runs
 * against the same database before it closes, which PhotosTabWeakSuggestAppTest uses to mark the
 * library index completed. The tests then check that the weak suggestion card's action opens the
 * publishing hub, that its close button removes it, and that dismissing the memoir banner both
 * hides it and persists in MemoirPreferencesStore.
 */
package com.sysatra.app.navigation

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore.MediaColumns.DATA
import android.provider.MediaStore.MediaColumns.DATE_TAKEN
import android.provider.MediaStore.MediaColumns.MIME_TYPE
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.domain.PublishRecommendationCopy
import com.sysatra.feature.socialpublish.memoir.data.MemoirPreferencesStore
import com.sysatra.feature.timeline.FakeMediaStore
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Before the tabs first show: one device photo taken today (id 53, with a file), indexed with a memory score the
 * publishing hub suggests on the Photos tab and taken at [at] if given; [more] stores other rows.
 */
class TodaysPhoto(private val at: Pair<Double, Double>? = null, private val more: suspend SysaTraDatabase.() -> Unit = {}) : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // A real file in the cache directory gives the fake media row a DATA path the app can
        // open.
        val jpeg = File(context.cacheDir, "photo.jpg")
        // A 32×24 ARGB bitmap compressed as JPEG at quality 90; `use` closes the stream even if
        // compressing fails.
        jpeg.outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // In Kotlin's map `+` the right side wins on equal keys, so DATA and MIME_TYPE here
        // replace whatever FakeMediaStore.image set for them.
        val today = FakeMediaStore.image(53, LocalDate.now(), "IMG_0053.jpg") + mapOf(DATA to jpeg.path, MIME_TYPE to "image/jpeg")
        FakeMediaStore.install(today)
        // Granted up front so the tabs can read device photos without a permission prompt.
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val database = DatabaseModule.provideDatabase(context)
        runBlocking {
            // The URI and date match media row 53 so the index row and the device photo describe
            // the same image; the cast fails if DATE_TAKEN is not stored as a Long.
            val photo = LocalAssetEntity(
                mediaId = 53, uri = "content://media/external/images/media/53", dateTakenMillis = today.getValue(DATE_TAKEN) as Long,
                memoryScore = 0.9, latitude = at?.first, longitude = at?.second,
            )
            // Upsert replaces any row with the same media id left by an earlier test.
            database.localAssetDao().upsertAll(listOf(photo))
            // Runs inside the same runBlocking, so whatever `more` stores is written before the
            // database is closed.
            database.more()
        }
        // Closed so the app opens its own instance when the tabs start.
        database.close()
    }
}

/** Photos tab: the publishing hub's weak suggestion of today's photo, its way to the hub and its dismissal; the memoir banner's dismissal. */
@RunWith(RobolectricTestRunner::class)
class PhotosTabWeakSuggestAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val app = SignedInTabs()

    /** Today's photo, in a library organized once. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TodaysPhoto(more = { LibraryIndexStateStore(context).markCompleted(1) })).around(app)

    /** Waits for [done] while moving the main looper's clock, on which the memoir banner's check waits 400 ms. */
    private fun awaitMovingTheClock(done: () -> Boolean) =
        app.compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    @Test
    fun theWeakSuggestionOfTodaysPhotoLeadsToThePublishingHubToLearnAStyle() {
        val learnStyle = context.getString(PublishRecommendationCopy.weakSuggestLearnStyleActionRes())
        // The suggestion card needs the indexed row from TodaysPhoto; its action only appears once
        // the tab has read it.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(learnStyle)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText(learnStyle).performClick()
        val hub = context.getString(com.sysatra.feature.socialpublish.R.string.socialflow_hub_screen_title)
        // The hub's screen title showing is the sign that the tap navigated there.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(hub)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theWeakSuggestionIsDismissedByItsCloseButton() {
        val title = hasText(context.getString(PublishRecommendationCopy.weakSuggestCardTitleRes()))
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(title).fetchSemanticsNodes().isNotEmpty() }
        // The click fails unless exactly one node carries this literal content description, so
        // another close button on screen would break the test.
        app.compose.onNodeWithContentDescription("关闭").performClick()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(title).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theMemoirBannerOfAnOrganizedLibraryIsDismissedForGood() {
        val dismiss = hasText(context.getString(com.sysatra.app.R.string.timeline_memoir_generate_banner_dismiss))
        awaitMovingTheClock { app.compose.onAllNodes(dismiss).fetchSemanticsNodes().isNotEmpty() }
        // onNode requires a single match, which the wait above has already shown exists.
        app.compose.onNode(dismiss).performClick()
        val preferences = MemoirPreferencesStore(context)
        // Both must hold: the banner gone from the screen and the dismissal read back from the
        // preferences store, which is what makes it last.
        awaitMovingTheClock { app.compose.onAllNodes(dismiss).fetchSemanticsNodes().isEmpty() && runBlocking { preferences.isGenerateBannerDismissed() } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Must run before the activity builds the app's graph; SignedInTabs throws if the base
            // URL was not set first.
            StandInBackend.serverForApp()
        }
    }
}
