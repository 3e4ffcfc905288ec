package com.sysatra.feature.wishlist

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.SmsSendRequest
import com.sysatra.core.model.SmsVerifyRequest
import com.sysatra.core.model.WishlistPlacePointWrite
import com.sysatra.core.model.WishlistPlaceWriteRequest
import com.sysatra.core.model.WishlistPoiReviewWriteRequest
import com.sysatra.core.model.WishlistVisibilityRequest
import com.sysatra.core.model.WishlistWriteRequest
import com.sysatra.core.network.NetworkModule
import com.sysatra.feature.auth.StandInBackend
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Wishlist tab's ways to other members' wishlists and to my places: discover, a public wishlist,
 * the followed and not-interested lists, my cities and my reviews, through the app's navigation.
 */
@RunWith(RobolectricTestRunner::class)
class WishlistCommunityTabsTest {
    // The screens' coroutines run on the main thread, as in the app. On the rule's default dispatcher a load
    // resumed on the network client's thread: a place's reviews that came while the reviews sheet was first
    // composed were written unseen, and the sheet stayed on "Loading".
    @get:Rule
    val app = SignedInTabs(StandardTestDispatcher())
    /**
     * A getter rather than a stored value, so each read goes to the backend of the rule that is
     * running.
     */
    private val repository get() = app.backend.repository

    /**
     * Polls until at least count nodes carry the text; waitUntil throws after 20 seconds if that
     * is never reached.
     */
    private fun waitFor(text: String, count: Int = 1) = app.compose.waitUntil(20_000) {
        app.compose.onAllNodesWithText(text).fetchSemanticsNodes().size >= count
    }

    /**
     * Passes as soon as no node matches, so it also passes at once if the text never appeared.
     */
    private fun waitGone(text: String) = app.compose.waitUntil(20_000) {
        app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * The wait comes first because onNodeWithText fails at once when no node matches, and it also
     * fails when several nodes match.
     */
    private fun click(text: String) {
        waitFor(text)
        app.compose.onNodeWithText(text).performClick()
    }

    /**
     * The source key is built only from the name, so two places with the same name are one place
     * on the server across all tests. Every place sits at the same point, 35.0, 135.7.
     */
    private fun place(name: String, city: String = "Kyoto") = WishlistPlaceWriteRequest(
        sourceKey = "amap:$name", displayName = name, category = "cafe", city = city,
        points = listOf(WishlistPlacePointWrite(35.0, 135.7)),
    )

    /**
     * Another member's public wishlist with one place, made through the server's API with that member's
     * own token, outside the app's session; [review] is that member's rating and comment of the place,
     * [more] are further places of the list.
     */
    private fun othersPublicWishlist(
        name: String,
        placeName: String,
        review: String? = null,
        more: List<WishlistPlaceWriteRequest> = emptyList(),
    ): String = runBlocking {
        val api = NetworkModule.provideApi(NetworkModule.provideRetrofit(OkHttpClient()).newBuilder().baseUrl(app.backend.server.baseUrl()).build())
        // A fresh number each call makes a new member, who signs in with the code the server last
        // issued for that phone.
        val phone = "+86" + StandInBackend.freshPhoneDigits()
        api.sendSms(SmsSendRequest(phone))
        val auth = "Bearer " + api.verifySms(SmsVerifyRequest(phone, app.backend.server.lastSmsCode(phone))).accessToken
        val list = api.createWishlist(auth, WishlistWriteRequest(name = name, category = "spot"))
        val added = api.addWishlistPlace(auth, list.id, place(placeName))
        more.forEach { api.addWishlistPlace(auth, list.id, it) }
        // Visibility is set only after the places are added; the review goes on the first place's
        // poiId.
        api.setWishlistVisibility(auth, list.id, WishlistVisibilityRequest(true))
        if (review != null) api.upsertPoiReview(auth, added.poiId, WishlistPoiReviewWriteRequest(4.5, review))
        list.id
    }

    private fun openDiscovered(name: String, keyword: String) {
        click("Tab wishlist")
        click("Discover")
        waitFor("Search public wishlists")
        // Assumes the search field is the only node with a text action; onNode fails if there are
        // several.
        app.compose.onNode(hasSetTextAction()).performTextInput(keyword)
        click(name)
    }

    @Test
    fun aDiscoveredPublicWishlistIsFollowedCopiedReportedAndMarkedNotInterested() {
        // The fresh digits make the keyword unique, so the search should list only this test's
        // wishlist.
        val keyword = "deer" + StandInBackend.freshPhoneDigits()
        val id = othersPublicWishlist("Nara $keyword", "Deer Park")
        openDiscovered("Nara $keyword", keyword)
        waitFor("Deer Park")

        click("Follow")
        waitFor("Unfollow")
        // The follow is recorded on the server for the app's account, and only this wishlist is
        // followed.
        assertEquals(listOf(id), runBlocking { repository.listFollowedWishlists() }.items.map { it.id })
        click("Copy to mine")
        waitFor("Open my copy")
        waitFor("Copied to my wishlists")
        // The copy's sourceId points back to the original wishlist.
        assertEquals(listOf(id), runBlocking { repository.listMyWishlists() }.items.map { it.sourceId })
        click("Report wishlist")
        waitFor("Reported")

        // Not interested leaves the wishlist, and discover no longer lists it; the list restores it.
        click("Not interested")
        // Undo is offered and the wishlist leaves the screen; the Back press then goes to the
        // screen that holds the not-interested list.
        waitFor("Undo")
        waitGone("Nara $keyword")
        app.compose.onNodeWithContentDescription("Back").performClick()
        click("Not interested list")
        waitFor("Nara $keyword")
        click("Restore")
        // After a restore the wishlist is no longer on the not-interested list.
        waitGone("Nara $keyword")
    }

    @Test
    fun thePlacesOfOneRegionOfAPublicWishlistAreExportedToTheGallery() {
        val keyword = "temple" + StandInBackend.freshPhoneDigits()
        // Two places in two cities: Toshogu in Kyoto by default and Tower in Tokyo, which gives
        // the region filter two choices.
        othersPublicWishlist("Nikko $keyword", "Toshogu", more = listOf(place("Tower", city = "Tokyo")))
        openDiscovered("Nikko $keyword", keyword)
        waitFor("Tower")
        click("Filter region all")
        // Kyoto may also appear as plain text, so the match also requires a selectable node, which
        // is the region choice.
        app.compose.waitUntil(20_000) { app.compose.onAllNodes(hasText("Kyoto") and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(hasText("Kyoto") and isSelectable()).performClick()
        waitGone("Tower")
        click("Export")
        // The export names the wishlist and the chosen region, joined by a middle dot.
        waitFor("Nikko $keyword · Kyoto")
        // Save stays disabled until the export is ready, so this wait is longer than the others.
        app.compose.waitUntil(30_000) {
            app.compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        click("Save")
        waitFor("Saved to the gallery")
    }

    @Test
    fun theFollowedListFindsAFollowedWishlistOpensItAndUnfollowsIt() {
        val id = othersPublicWishlist("Kamakura", "Great Buddha")
        val other = othersPublicWishlist("Hakone", "Lake Ashi")
        // Both follows are made through the repository, not the UI.
        runBlocking { repository.followWishlist(id); repository.followWishlist(other) }
        click("Tab wishlist")
        click("Followed list")
        app.compose.waitUntil(20_000) { app.compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        waitFor("Hakone")
        // The lowercase query is expected to match Kamakura and drop Hakone.
        app.compose.onNode(hasSetTextAction()).performTextInput("kama")
        waitGone("Hakone")
        click("Kamakura")
        waitFor("Great Buddha")
        app.compose.onNodeWithContentDescription("Back").performClick()
        // The search is kept: the one unfollow button left is Kamakura's.
        click("Unfollow")
        waitGone("Kamakura")
        // Only Hakone is still followed.
        assertEquals(listOf(other), runBlocking { repository.listFollowedWishlists() }.items.map { it.id })
    }

    @Test
    fun aMembersReviewOfAPlaceIsListedFromThePublicWishlistAndReported() {
        // The place is this test's own: a place of the same source key is one place on the server for every test.
        val keyword = "moss" + StandInBackend.freshPhoneDigits()
        // The helper rates the place 4.5, which gives the label "Members rate 4.5 (1)" for one
        // review.
        othersPublicWishlist("Kyoto $keyword", "Moss Garden $keyword", review = "Quiet garden")
        openDiscovered("Kyoto $keyword", keyword)
        click("Members rate 4.5 (1)")
        waitFor("Quiet garden")
        click("Report")
        waitFor("Done")
    }

    @Test
    fun aPhotoTakenAtAPublicWishlistsPlaceIsBoundToItInThePhotoDeck() {
        // Writes one local photo into the app's database at the place's own point before the UI
        // opens. The database is closed afterwards, so the app opens its own.
        DatabaseModule.provideDatabase(ApplicationProvider.getApplicationContext()).apply {
            runBlocking {
                localAssetDao().upsertAll(
                    listOf(LocalAssetEntity(32, "content://media/external/images/media/32", 1_700_000_000_000, latitude = 35.0, longitude = 135.7)),
                )
            }
            close()
        }
        val keyword = "uji" + StandInBackend.freshPhoneDigits()
        othersPublicWishlist("Uji $keyword", "Byodo-in $keyword")
        openDiscovered("Uji $keyword", keyword)
        waitFor("Byodo-in $keyword")
        app.compose.onNodeWithContentDescription("Place menu").performClick()
        click("POI photo go bind")
        // One photo is offered and none is bound yet; tapping the photo taken here binds it.
        waitFor("0 / 1")
        app.compose.onNodeWithContentDescription("Taken here").performClick()
        waitFor("1 / 1")
        click("Done")
        // The bound photo now opens from the place's menu.
        app.compose.onNodeWithContentDescription("Place menu").performClick()
        waitFor("Place photos")
    }

    @Test
    fun myCitiesSaveAWishlistedPlaceCheckItInAndAddItToAnotherWishlist() {
        // Creates a wishlist with one place, plus a second, empty wishlist named Again, and
        // returns the place's poiId and the second wishlist's id.
        val (poiId, other) = runBlocking {
            val list = repository.createWishlist(WishlistWriteRequest(name = "Kyoto trip", category = "spot"))
            repository.addWishlistPlace(list.id, place("Tea House")).poiId to
                repository.createWishlist(WishlistWriteRequest(name = "Again", category = "food")).id
        }
        // single() checks that the one place yields exactly one city.
        val city = runBlocking { repository.myCities() }.cities.single()
        click("Tab wishlist")
        click("My cities")
        click(city.name)
        // The city starts with one place to discover; Want to go moves it to Want, and Mark
        // visited moves it to Visited.
        click("Discover 1")
        click("Want to go")
        waitFor("Want 1")
        click("Mark visited")
        waitFor("Visited 1")
        // The place is listed in the city detail's visited group on the server.
        assertEquals(listOf(poiId), runBlocking { repository.myCityDetail(city.cityId) }.group("visited").places.map { it.id })
        click("Add to a wishlist")
        // Waits until two nodes read "Add to a wishlist", then clicks the last node reading Again.
        waitFor("Add to a wishlist", count = 2)
        app.compose.onAllNodesWithText("Again").onLast().performClick()
        app.compose.waitUntil(20_000) {
            // The app's main thread runs while the test waits for it to go idle.
            app.compose.waitForIdle()
            // Polls the server until the place shows up in the second wishlist.
            runBlocking { repository.getMyWishlist(other) }.places.isNotEmpty()
        }
        assertEquals(listOf("Tea House"), runBlocking { repository.getMyWishlist(other) }.places.map { it.displayName })
    }

    @Test
    fun myReviewsOpenMyReviewOfAPlace() {
        runBlocking {
            val list = repository.createWishlist(WishlistWriteRequest(name = "Kyoto", category = "spot"))
            val added = repository.addWishlistPlace(list.id, place("Zen Temple"))
            // My own 4.0 review with a comment, made before the UI opens, so My reviews has one
            // entry.
            repository.upsertPoiReview(added.poiId, WishlistPoiReviewWriteRequest(4.0, "Very calm"))
        }
        click("Tab wishlist")
        click("My reviews")
        click("Zen Temple")
        waitFor("Very calm")
        waitFor("POI see reviews")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before the class's tests.
            StandInBackend.serverForApp()
        }
    }
}
