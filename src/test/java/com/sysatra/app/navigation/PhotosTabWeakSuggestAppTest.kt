package com.sysatra.app.navigation

import android.Manifest
import android.app.Application
import android.content.Context
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.domain.PublishRecommendationCopy
import com.sysatra.feature.timeline.FakeMediaStore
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

/** Photos tab: the publishing hub's weak suggestion of today's photo, and its way to the hub. */
@RunWith(RobolectricTestRunner::class)
class PhotosTabWeakSuggestAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val app = SignedInTabs()

    /** One device photo taken today, indexed with a memory score the hub suggests, before the tabs first show. */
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
        }
    }).around(app)

    @Test
    fun theWeakSuggestionOfTodaysPhotoLeadsToThePublishingHubToLearnAStyle() {
        val learnStyle = context.getString(PublishRecommendationCopy.weakSuggestLearnStyleActionRes())
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(learnStyle)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText(learnStyle).performClick()
        val hub = context.getString(com.sysatra.feature.socialpublish.R.string.socialflow_hub_screen_title)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(hub)).fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
