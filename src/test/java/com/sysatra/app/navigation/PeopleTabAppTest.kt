package com.sysatra.app.navigation

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceEntity
import com.sysatra.feature.people.R
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import com.sysatra.feature.auth.StandInBackend
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Albums tab → people: a named person's long-press actions and their page's share-with-family opt-in; Profile → settings → hidden people. */
@RunWith(RobolectricTestRunner::class)
class PeopleTabAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val app = SignedInTabs()

    /** 奶奶 (c1, photo 1) and one unnamed cluster c2 (photo 2), as the face index and naming leave them, before the app starts. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = grandmaAndAStranger()
    }).around(app)

    private fun grandmaAndAStranger() {
        DatabaseModule.provideDatabase(context).apply {
            runBlocking {
                localAssetDao().upsertAll((1L..2L).map { LocalAssetEntity(mediaId = it, uri = "content://media/external/images/media/$it", dateTakenMillis = it) })
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c1", displayName = "奶奶", faceCount = 1, tier = "confident", userConfirmed = true))
                personClusterDao().upsert(PersonClusterEntity(clusterId = "c2", faceCount = 1))
                photoFaceDao().upsertAll(
                    (1..2).map { PhotoFaceEntity(mediaId = it.toLong(), clusterId = "c$it", bboxLeft = 0.2f, bboxTop = 0.2f, bboxRight = 0.6f, bboxBottom = 0.6f, qualityScore = 0.8f) },
                )
            }
            close()
        }
    }

    private fun openPeopleFromAlbumsTab() {
        app.compose.onNodeWithText(context.getString(MainTab.Albums.labelRes)).performClick()
        app.compose.onNodeWithContentDescription(context.getString(com.sysatra.app.R.string.albums_cd_people)).performClick()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("奶奶")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aLongPressedPersonOffersTheirActionsAndHidingTakesThemOffPeopleHome() {
        openPeopleFromAlbumsTab()
        app.compose.onNodeWithText("奶奶").performTouchInput { longClick() }
        app.compose.onNodeWithText(context.getString(R.string.people_mark_as_me)).assertExists()
        app.compose.onNodeWithText(context.getString(R.string.people_hide_this_group)).performClick()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("奶奶")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aPersonSharedWithFamilyFromTheirPageFirstShowsTheOptIn() {
        openPeopleFromAlbumsTab()
        app.compose.onNodeWithText("奶奶").performClick()
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText("奶奶")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription(context.getString(R.string.people_cd_more)).performClick()
        app.compose.onNodeWithText(context.getString(R.string.people_share_with_family)).performClick()
        app.compose.waitUntil(15_000) {
            app.compose.onAllNodes(hasText(context.getString(R.string.people_share_onboarding_title))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun theHiddenPeoplePageFromSettingsRestoresAHiddenPerson() {
        DatabaseModule.provideDatabase(context).apply {
            runBlocking { personClusterDao().upsert(PersonClusterEntity(clusterId = "c2", faceCount = 1, isHidden = true)) }
            close()
        }
        app.compose.onNodeWithText(context.getString(MainTab.Profile.labelRes)).performClick()
        app.compose.onNodeWithText(context.getString(com.sysatra.feature.profile.R.string.profile_settings_title)).performScrollTo().performClick()
        app.compose.onNodeWithText(context.getString(com.sysatra.feature.profile.R.string.profile_row_hidden_people)).performScrollTo().performClick()
        val restore = context.getString(com.sysatra.app.R.string.hidden_people_restore)
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(hasText(restore)).fetchSemanticsNodes().size == 1 }
        app.compose.onNodeWithText(restore).performClick()
        app.compose.waitUntil(15_000) {
            app.compose.onAllNodes(hasText(context.getString(com.sysatra.app.R.string.hidden_people_empty_title))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
