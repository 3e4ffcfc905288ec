package com.sysatra.feature.socialpublish

import android.app.Application
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.app.navigation.awaitPhoto
import com.sysatra.core.database.DatabaseModule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.socialpublish.delivery.SocialPendingAlbumSpec
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.ui.SocialDeliveryChecklistCopy
import com.sysatra.feature.socialpublish.ui.SocialDraftPreviewCopy
import com.sysatra.feature.socialpublish.ui.SocialDraftPhotoEditingCopy
import com.sysatra.feature.timeline.FakeMediaStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Publish tab's "+": pick a device photo on the Photos tab, then the draft editor holds it and delivers it into the
 * gallery's pending album. Not in PublishTabAppTest:
 * its native graphics abort the run when the device photos' thumbnails load (JniConstants: java/nio/FloatBuffer).
 */
@RunWith(RobolectricTestRunner::class)
class PublishTabPickAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val app = SignedInTabs()

    /** Two device photos with a file, readable before the tabs first show. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            FakeMediaStore.installJpegs(61, 62)
        }
    }).around(app)

    @Test
    fun thePlusButtonPicksADevicePhotoIntoANewDraftThatIsDeliveredToTheGallery() {
        app.awaitPhoto("IMG_0061.jpg")
        // The library's index of the device photos, which a draft's photos are looked up in.
        runBlocking {
            val database = DatabaseModule.provideDatabase(context)
            for (id in listOf(61L, 62L)) addLibraryPhoto(context, database, id, Uri.parse("content://media/external/images/media/$id"))
            database.close()
        }
        app.compose.onNodeWithText(context.getString(com.sysatra.app.R.string.tab_publish)).performClick()
        app.compose.onNodeWithContentDescription(context.getString(PublishHistoryCopy.draftsEmptyCtaRes())).performClick()
        // The Photos tab opens in selection mode: tick one of the two photos and share it to a draft.
        val unselected = context.getString(com.sysatra.feature.common.R.string.photo_grid_cd_unselected)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasContentDescription(unselected)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodesWithContentDescription(unselected)[0].performClick()
        // The selection bar's Share, not the icon button of the same name.
        val shareText = context.getString(com.sysatra.feature.timeline.R.string.timeline_share)
        val share = hasText(shareText) and !hasContentDescription(shareText) and isEnabled()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(share).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(share).performScrollTo().performClick()

        // The editor holds the picked photo only: one cell, with its demote badge.
        val demote = context.getString(SocialDraftPhotoEditingCopy.demoteA11yRes())
        val cell = SemanticsMatcher("a draft photo's demote badge") { it.config.getOrNull(SemanticsActions.OnClick)?.label == demote }
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(cell).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(cell).assertCountEquals(1)

        // Delivered: its copy is written into the gallery's pending album, as the checklist says.
        app.compose.onNodeWithText(SocialDraftPreviewCopy.deliverTo(context.resources, SocialPlatform.XIAOHONGSHU)).performClick()
        val written = SocialDeliveryChecklistCopy.imagesWrittenDetail(context.resources, 1, SocialPendingAlbumSpec.albumTitle)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(written)).fetchSemanticsNodes().isNotEmpty() }
        val copy = File(context.cacheDir, SocialPendingAlbumSpec.mediaStoreRelativePath).listFiles().orEmpty().single()
        assertTrue(copy.length() > 0)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
