package com.sysatra.feature.albums

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.R as AppR
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.feature.auth.StandInBackend
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Albums tab and adding photos to albums, from the main tabs of a signed-in account. */
@RunWith(RobolectricTestRunner::class)
class AlbumsTabAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val app = SignedInTabs()

    private fun text(id: Int) = context.getString(id)

    @Test
    fun aNewAlbumCreatedFromTheTabIsListedWhenComingBack() {
        val compose = app.compose
        compose.onNodeWithText(text(AppR.string.tab_albums)).performClick()
        compose.onNodeWithContentDescription(text(R.string.albums_create_album)).performClick()
        compose.onNodeWithText(AlbumCreateCopy.CREATE_MENU_MANUAL).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Trip to Hangzhou")
        compose.onNode(hasText(text(R.string.albums_create)) and hasClickAction()).performClick()
        // The new album's page opens; back on the tab, the album is listed.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(text(R.string.albums_back)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(text(R.string.albums_back)).onFirst().performClick()
        compose.waitUntil(20_000) {
            compose.onAllNodesWithContentDescription(text(R.string.albums_back)).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Trip to Hangzhou").fetchSemanticsNodes().isNotEmpty()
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
