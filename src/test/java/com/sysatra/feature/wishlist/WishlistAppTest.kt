package com.sysatra.feature.wishlist

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.MainActivity
import com.sysatra.app.R as AppR
import com.sysatra.core.datastore.OnboardingStore
import com.sysatra.core.model.WishlistPlaceWriteRequest
import com.sysatra.core.model.WishlistWriteRequest
import com.sysatra.feature.auth.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Wishlist tab as a signed-in user reaches it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WishlistAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = StandInBackend(context)

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aWishlistOnTheServerShowsOnTheWishlistTabAndOpensToItsPlaces() {
        runBlocking {
            OnboardingStore(context).markPrivacyCompleted()
            backend.signInWithSms("+86" + StandInBackend.freshPhoneDigits())
            backend.repository.createFamily("我们的家")
            val wishlist = backend.repository.createWishlist(WishlistWriteRequest(name = "江南小城", category = "travel"))
            backend.repository.addWishlistPlace(
                wishlist.id,
                WishlistPlaceWriteRequest(sourceKey = "manual:wuzhen", displayName = "乌镇西栅", province = "浙江", city = "嘉兴"),
            )
        }

        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText(context.getString(AppR.string.tab_wishlist))
            compose.onNodeWithText(context.getString(AppR.string.tab_wishlist)).performClick()
            waitForText("江南小城")
            compose.onAllNodesWithText("江南小城").onFirst().performClick()
            waitForText("乌镇西栅")
            compose.onNodeWithText("浙江 · 嘉兴").assertExists()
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
