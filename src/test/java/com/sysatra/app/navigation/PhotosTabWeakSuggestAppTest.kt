package com.sysatra.app.navigation

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.datastore.LibraryIndexStateStore
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.domain.PublishRecommendationCopy
import com.sysatra.feature.socialpublish.memoir.data.MemoirPreferencesStore
import com.sysatra.feature.timeline.FakeMediaStore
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

/** Photos tab: the publishing hub's weak suggestion of today's photo, its way to the hub and its dismissal; the memoir banner's dismissal. */
@RunWith(RobolectricTestRunner::class)
class PhotosTabWeakSuggestAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val app = SignedInTabs()

    /** One device photo taken today, indexed with a memory score the hub suggests, in a library organized once, before the tabs first show. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val today = FakeMediaStore.image(53, LocalDate.now(), "IMG_0053.jpg")
            FakeMediaStore.install(today)
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
            DatabaseModule.provideDatabase(context).apply {
                val takenAt = today.getValue(MediaStore.MediaColumns.DATE_TAKEN) as Long
                runBlocking {
                    localAssetDao().upsertAll(
                        listOf(LocalAssetEntity(mediaId = 53, uri = "content://media/external/images/media/53", dateTakenMillis = takenAt, memoryScore = 0.9)),
                    )
                }
                close()
            }
            runBlocking { LibraryIndexStateStore(context).markCompleted(1) }
        }
    }).around(app)

    /** Waits for [done] while moving the main looper's clock, on which the memoir banner's check waits 400 ms. */
    private fun awaitMovingTheClock(done: () -> Boolean) =
        app.compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    @Test
    fun theWeakSuggestionOfTodaysPhotoLeadsToThePublishingHubToLearnAStyle() {
        val learnStyle = context.getString(PublishRecommendationCopy.weakSuggestLearnStyleActionRes())
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(learnStyle)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText(learnStyle).performClick()
        val hub = context.getString(com.sysatra.feature.socialpublish.R.string.socialflow_hub_screen_title)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(hub)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theWeakSuggestionIsDismissedByItsCloseButton() {
        val title = hasText(context.getString(PublishRecommendationCopy.weakSuggestCardTitleRes()))
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(title).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("关闭").performClick()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(title).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theMemoirBannerOfAnOrganizedLibraryIsDismissedForGood() {
        val dismiss = hasText(context.getString(com.sysatra.app.R.string.timeline_memoir_generate_banner_dismiss))
        awaitMovingTheClock { app.compose.onAllNodes(dismiss).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(dismiss).performClick()
        val preferences = MemoirPreferencesStore(context)
        awaitMovingTheClock { app.compose.onAllNodes(dismiss).fetchSemanticsNodes().isEmpty() && runBlocking { preferences.isGenerateBannerDismissed() } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
