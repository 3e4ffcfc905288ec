/*
 * Renders wishlist screens in a Compose host on Robolectric, with view models from appViewModel
 * and data on StandInBackend's server. The first test writes a list and a place through the
 * repository, then swaps WishlistHomeScreen for WishlistDetailScreen through a state holding the
 * opened id. A tap on the tab therefore switches the content without a navigation graph. The
 * second test feeds WishlistAiDraftPreview a state owned by the test, flips it to saving, and
 * swipes a stop to show that the row stays.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.sysatra.core.model.WishlistWriteRequest
import com.sysatra.feature.auth.ComposeHostActivityRule
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.shared.appViewModel
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistAiDraft
import com.sysatra.feature.wishlist.domain.WishlistAiDraftStop
import com.sysatra.feature.wishlist.domain.WishlistAiDraftStopKind
import com.sysatra.feature.wishlist.domain.toSubmission
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Wishlist tab and a wishlist's page as screens on their Hilt view models: open a list from the tab, see its places, go back; and an AI draft's stops. */
@RunWith(RobolectricTestRunner::class)
class WishlistScreensTest {
    /**
     * Order 0 makes the host activity rule the outer one, so it is in place before the compose
     * rule starts a composition.
     */
    @get:Rule(order = 0)
    val host = ComposeHostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Drains the main looper after each test, so work posted by the screens does not run into the
     * next test.
     */
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aListOnTheTabOpensItsPageWithItsPlaces() {
        val backend = StandInBackend(context)
        val id = runBlocking {
            backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
            // The list and its place are written through the repository before any screen exists,
            // so the screens see them only by loading them.
            val list = backend.repository.createWishlist(WishlistWriteRequest(name = "Kyoto temples", description = "Autumn leaves", category = "spot"))
            backend.repository.addWishlistPlace(
                list.id,
                WishlistAddPlaceCandidate(
                    sourceKey = "amap:tofukuji", name = "Tofuku-ji", address = null, latitude = 34.976, longitude = 135.774,
                    distanceMeters = null, type = "culture", country = null, province = null, city = "Kyoto",
                ).toSubmission().toWriteRequest(),
            )
            list.id
        }
        val home = appViewModel(WishlistHomeViewModel::class.java)
        val detail = appViewModel(WishlistDetailViewModel::class.java)
        // Holds the opened id; setting it in onOpenWishlist recomposes the content into the detail
        // screen.
        var opened by mutableStateOf<String?>(null)
        // Counts onNavigateBack calls; nothing swaps the detail screen back, so the count alone
        // shows that back was requested.
        var backs = 0
        compose.setContent {
            val current = opened
            if (current == null) {
                WishlistHomeScreen(onOpenWishlist = { opened = it }, onOpenPublic = {}, onUpgrade = {}, viewModel = home)
            } else {
                WishlistDetailScreen(wishlistId = current, onNavigateBack = { backs++ }, onUpgrade = {}, viewModel = detail)
            }
        }

        // Waits up to 15 seconds, since the home view model loads the list asynchronously.
        compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Kyoto temples")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Kyoto temples").performClick()
        assertEquals(id, opened)

        // The places follow the hero card.
        compose.waitUntil(15_000) { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // The first scrollable container is scrolled until the place row is composed, as a lazy
        // list may not have built it yet.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Tofuku-ji"))
        compose.onNodeWithText("Tofuku-ji").assertExists()
        compose.onNodeWithContentDescription(context.getString(R.string.wishlist_back)).performClick()
        assertEquals(1, backs)
    }

    @Test
    fun aDraftStopSwipedWhileTheDraftIsSavingStaysInPlace() {
        val viewModel = appViewModel(WishlistFromFootprintViewModel::class.java)
        val stop = WishlistAiDraftStop(
            sourceKey = "amap:tofukuji", name = "Tofuku-ji", latitude = 34.976, longitude = 135.774, kind = WishlistAiDraftStopKind.Suggested,
        )
        // A Compose state owned by the test, so copying it with saving = true recomposes the
        // preview without going through the view model.
        var state by mutableStateOf(WishlistFromFootprintUiState(draft = WishlistAiDraft(title = "Kyoto", stops = listOf(stop))))
        compose.setContent { WishlistAiDraftPreview(state = state, viewModel = viewModel) }
        // The row is first shown editable, then the draft is being saved.
        compose.waitForIdle()
        state = state.copy(saving = true)
        // The swipe comes after saving is set; the name still being displayed shows the row was
        // neither dismissed nor removed.
        compose.onNodeWithText("Tofuku-ji").performScrollTo().performTouchInput { swipeLeft() }
        compose.onNodeWithText("Tofuku-ji").assertIsDisplayed()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            StandInBackend.serverForApp()
        }
    }
}
