/*
 * Drives the Wishlist tab through the whole signed-in app held by the SignedInTabs rule, using its
 * backend repository both to seed server data and to check what the app wrote. Small helpers
 * resolve string resources, wait for nodes to appear or vanish, and click by text or content
 * description. Every step therefore waits up to 15 seconds before acting. openKyoto seeds a
 * two-place list, opens it and returns a reader of its server copy, which awaitServer polls while
 * the main looper runs. The photo tests first write local assets into the app's database, and one
 * test edits the server's table directly to turn a place into a collection.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import com.sysatra.app.navigation.SignedInTabs
import com.sysatra.app.push.PushIntakeAppTest
import com.sysatra.core.database.DatabaseModule
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistWriteRequest
import com.sysatra.feature.auth.StandInBackend
import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.toSubmission
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Wishlist tab and a wishlist's page, from the bottom bar of the signed-in app. */
@RunWith(RobolectricTestRunner::class)
class WishlistTabTest {
    @get:Rule
    val app = SignedInTabs()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Resolves a string resource with optional format arguments, so the expected texts match
     * whatever the app's resources resolve to.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * Waits until the presence of a matching node equals present: true waits for it to appear,
     * false for it to vanish, and a timeout throws.
     */
    private fun await(matcher: SemanticsMatcher, present: Boolean = true) =
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Clicks the first node with that text after it appears, since a menu and a dialog can show
     * the same label at once.
     */
    private fun click(label: Int) {
        await(hasText(text(label)))
        app.compose.onAllNodesWithText(text(label)).onFirst().performClick()
    }

    /**
     * index picks among icons sharing one description; the default 0 takes the first.
     */
    private fun clickIcon(description: Int, index: Int = 0) {
        await(hasContentDescription(text(description)))
        app.compose.onAllNodesWithContentDescription(text(description))[index].performClick()
    }

    private fun openTab() = app.compose.onNodeWithText(text(com.sysatra.app.R.string.tab_wishlist)).performClick()

    @Test
    fun theTabCreatesABlankWishlistInTheEditorOpensItListsItAndFindsItBySearch() {
        openTab()
        clickIcon(R.string.wishlist_create)
        click(R.string.wishlist_create_blank)
        await(hasSetTextAction())
        // Fifty-one characters, so the first save is refused with the name-too-long error.
        app.compose.onAllNodes(hasSetTextAction())[0].performTextInput("x".repeat(51))
        click(R.string.wishlist_save)
        await(hasText(context.getString(R.string.wishlist_draft_error_name_too_long)))
        app.compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Lakes of Hokkaido")
        click(R.string.wishlist_save)
        // The more-options icon belongs to a list's page, so its appearance shows that the save
        // opened the new list.
        await(hasContentDescription(text(R.string.wishlist_detail_more)))
        // Exactly one list on the server shows that the refused first save wrote nothing.
        assertEquals(listOf("Lakes of Hokkaido"), runBlocking { app.backend.repository.listMyWishlists() }.items.map { it.name })

        clickIcon(R.string.wishlist_back)
        // Back on the tab, the first list is listed as it is, with no "load more" to tap first.
        await(hasText("Lakes of Hokkaido"))
        // No node with the load-more label may exist at all, not even off screen.
        assertTrue(app.compose.onAllNodesWithText(text(R.string.wishlist_home_load_more)).fetchSemanticsNodes().isEmpty())
        clickIcon(R.string.wishlist_mine_search)
        await(hasSetTextAction())
        // onNode rather than onAllNodes, which asserts that the search box is the only text field.
        app.compose.onNode(hasSetTextAction()).performTextInput("Lakes")
        await(hasText("Lakes of Hokkaido"))
        app.compose.onNodeWithText("Lakes of Hokkaido").performClick()
        await(hasContentDescription(text(R.string.wishlist_detail_more)))
    }

    /** Puts "Kyoto" with two places on the server, opens it from the tab and shows its places; returns its server copy. */
    private fun openKyoto(): () -> WishlistDetailDto {
        val repository = app.backend.repository
        val id = runBlocking {
            // Created on the server before the app shows it, so the tab can only list it by
            // fetching.
            val list = repository.createWishlist(WishlistWriteRequest(name = "Kyoto", category = "spot"))
            // Both places share one coordinate and differ only by name and source key; Tofuku-ji
            // is added first, the order the reorder test reverses.
            for (name in listOf("Tofuku-ji", "Nanzen-ji")) {
                repository.addWishlistPlace(
                    list.id,
                    WishlistAddPlaceCandidate(
                        sourceKey = "amap:$name", name = name, address = null, latitude = 34.97, longitude = 135.77,
                        distanceMeters = null, type = "culture", country = null, province = null, city = "Kyoto",
                    ).toSubmission().toWriteRequest(),
                )
            }
            list.id
        }
        showKyoto()
        // The lambda reads the list anew on each call, so callers can poll it for the app's later
        // writes.
        return { runBlocking { repository.getMyWishlist(id) } }
    }

    private fun showKyoto() {
        openTab()
        await(hasText("Kyoto"))
        // onFirst, as more than one node may carry the text "Kyoto".
        app.compose.onAllNodesWithText("Kyoto").onFirst().performClick()
        // The places follow the hero card.
        await(hasScrollToNodeAction())
        // Scrolling to the second place makes both place rows composed before the tests act on
        // them.
        app.compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Nanzen-ji"))
    }

    /** Waits for the server's copy; the main looper is let run between reads, so the app's own calls go out. */
    private fun awaitServer(condition: () -> Boolean) = app.compose.waitUntil(15_000) {
        app.compose.waitForIdle()
        condition()
    }

    @Test
    fun aWishlistPageRemovesAPlaceWithUndo() {
        val server = openKyoto()
        // Remove with undo: the place goes, the snackbar's undo brings it back, and nothing is written.
        clickIcon(R.string.wishlist_place_menu)
        click(R.string.wishlist_remove_place)
        // present = false waits for the row to leave the screen before undo is tapped.
        await(hasText("Tofuku-ji"), present = false)
        click(R.string.wishlist_undo)
        await(hasText("Tofuku-ji"))
        // Read right after the undo; a removal written at once would leave one place here.
        assertEquals(2, server().places.size)
    }

    @Test
    fun theListMenuReordersThePlacesAndMakesTheListPublic() {
        val server = openKyoto()
        clickIcon(R.string.wishlist_detail_more)
        click(R.string.wishlist_reorder)
        // The expected order below shows that this click puts Nanzen-ji above Tofuku-ji.
        clickIcon(R.string.wishlist_move_up)
        click(R.string.wishlist_reorder_done)
        // Polled, since the new order reaches the server only after the app's own request goes
        // out.
        awaitServer { server().places.map { it.displayName } == listOf("Nanzen-ji", "Tofuku-ji") }

        clickIcon(R.string.wishlist_detail_more)
        click(R.string.wishlist_make_public)
        awaitServer { server().isPublic }
    }

    @Test
    fun theListMenuRenamesAndDeletesTheList() {
        val server = openKyoto()
        clickIcon(R.string.wishlist_detail_more)
        click(R.string.wishlist_edit)
        // Both conditions together pick the name field holding "Kyoto", not the page's title text.
        await(hasText("Kyoto").and(hasSetTextAction()))
        app.compose.onNode(hasText("Kyoto").and(hasSetTextAction())).performTextReplacement("Kyoto shrines")
        click(R.string.wishlist_save)
        awaitServer { server().name == "Kyoto shrines" }

        clickIcon(R.string.wishlist_detail_more)
        click(R.string.wishlist_delete)
        await(hasText(text(R.string.wishlist_delete_confirm)))
        // Once the menu has closed, the dialog's button is the one "Delete" left.
        app.compose.waitUntil(15_000) { app.compose.onAllNodesWithText(text(R.string.wishlist_delete)).fetchSemanticsNodes().size == 1 }
        click(R.string.wishlist_delete)
        // Deleting leaves the page for the tab, and the list is gone from the server.
        await(hasContentDescription(text(R.string.wishlist_create)))
        assertEquals(emptyList<String>(), runBlocking { app.backend.repository.listMyWishlists() }.items.map { it.name })
    }

    @Test
    fun theAddPlaceSheetSearchesTheServersPlacesAndAddsTheOnePicked() {
        // The list starts with no places, so the count and the server copy below can only come
        // from the sheet.
        val id = runBlocking { app.backend.repository.createWishlist(WishlistWriteRequest(name = "West Lake walks", category = "spot")) }.id
        openTab()
        await(hasText("West Lake walks"))
        app.compose.onAllNodesWithText("West Lake walks").onFirst().performClick()
        clickIcon(R.string.wishlist_add_place)
        await(hasSetTextAction())
        val field = app.compose.onNode(hasSetTextAction())
        field.performTextInput("Atlantis")
        // The query is sent with the keyboard's action after typing.
        field.performImeAction()
        // An unmatched query ends in the no-result label rather than an empty list.
        await(hasText(text(R.string.wishlist_add_no_result)))
        // The stand-in's catalogue holds the West Lake, with its address.
        field.performTextReplacement("西湖")
        field.performImeAction()
        // The candidate row shows this address, and tapping it adds the place.
        await(hasText("浙江省杭州市西湖区龙井路1号"))
        app.compose.onAllNodesWithText("浙江省杭州市西湖区龙井路1号").onFirst().performClick()
        // substring, as the formatted count is part of a longer line.
        await(hasText(text(R.string.wishlist_place_count, 1), substring = true))
        // The server copy holds the picked place under its catalogue name.
        assertEquals(listOf("西湖"), runBlocking { app.backend.repository.getMyWishlist(id) }.places.map { it.displayName })
    }

    /** A device photo [mediaId] in the app's index, taken at [latitude], [longitude]. */
    private fun storePhotoTakenAt(mediaId: Long, latitude: Double, longitude: Double) = DatabaseModule.provideDatabase(context).run {
        // One asset at a fixed time; only its coordinate decides which place's deck offers it.
        runBlocking {
            localAssetDao().upsertAll(
                listOf(LocalAssetEntity(mediaId = mediaId, uri = "content://media/external/images/media/$mediaId", dateTakenMillis = 1_700_000_000_000, latitude = latitude, longitude = longitude)),
            )
        }
        // Closed once written; the app reads the asset later.
        close()
    }

    @Test
    fun aPlacesPhotoDeckBindsAPhotoTakenThere() {
        // Taken at the Kyoto places' shared coordinate, so their deck offers it.
        storePhotoTakenAt(31, 34.97, 135.77)
        openKyoto()
        clickIcon(R.string.wishlist_place_menu)
        click(R.string.wishlist_poi_photo_go_bind)
        // "0 / 1" reads as no photo bound out of the one offered; the bind icon turns it into "1 /
        // 1".
        await(hasText("0 / 1"))
        clickIcon(R.string.wishlist_photo_deck_bind)
        await(hasText("1 / 1"))
        click(R.string.wishlist_photo_deck_done)
        // Back on the tab, the list's visit line counts the place as visited, no longer as maybe.
        clickIcon(R.string.wishlist_back)
        await(hasText(text(R.string.wishlist_mine_visit_line, 1, 0)))
        // The bound photo now opens from the place's menu.
        showKyoto()
        clickIcon(R.string.wishlist_place_menu)
        await(hasText(text(R.string.wishlist_place_photos)))
    }

    @Test
    fun aCollectionMembersPhotoDeckBindsAPhotoThatThenOpensFromTheMembersMenu() {
        // Taken at the first member's coordinate, so that member's deck offers it.
        storePhotoTakenAt(32, 34.689, 135.84)
        val repository = app.backend.repository
        runBlocking {
            val list = repository.createWishlist(WishlistWriteRequest(name = "Nara", category = "spot"))
            val place = repository.addWishlistPlace(
                list.id,
                WishlistAddPlaceCandidate(
                    sourceKey = "amap:Temples", name = "Temples", address = null, latitude = 34.689, longitude = 135.84,
                    distanceMeters = null, type = "culture", country = null, province = null, city = "Nara",
                ).toSubmission().toWriteRequest(),
            )
            // The stand-in server makes no collections: its stored place becomes one, of two members.
            @Suppress("UNCHECKED_CAST")
            val stored = (PushIntakeAppTest.serverTable("wishlists").getValue(list.id)["_places"] as List<MutableMap<String, Any?>>)
                .single { it["id"] == place.id }
            stored["kind"] = "collection"
            // Two members with labels and poi ids; only the first lies at the photo's coordinate.
            stored["points"] = listOf(
                mapOf("lat" to 34.689, "lng" to 135.84, "label" to "Todai-ji", "poi_id" to "poi-todaiji"),
                mapOf("lat" to 35.039, "lng" to 135.729, "label" to "Kinkaku-ji", "poi_id" to "poi-kinkakuji"),
            )
        }
        openTab()
        await(hasText("Nara"))
        app.compose.onAllNodesWithText("Nara").onFirst().performClick()
        await(hasScrollToNodeAction())
        // Scrolling to the second member makes both member rows composed.
        app.compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Kinkaku-ji"))
        // The first member's menu follows the collection's own (its action is taken, as the add button may cover it);
        // the member's deck deals the photo taken there.
        val memberMenu = { app.compose.onAllNodesWithContentDescription(text(R.string.wishlist_place_menu))[1].performSemanticsAction(SemanticsActions.OnClick) }
        memberMenu()
        click(R.string.wishlist_poi_photo_go_bind)
        // The deck's title carries the member's label after a dot, showing that it belongs to
        // Todai-ji rather than to the collection.
        await(hasText(text(R.string.wishlist_photo_deck_title) + " · Todai-ji"))
        await(hasText("0 / 1"))
        clickIcon(R.string.wishlist_photo_deck_bind)
        await(hasText("1 / 1"))
        click(R.string.wishlist_photo_deck_done)
        // The member's bound photo opens in the viewer from its menu.
        memberMenu()
        click(R.string.wishlist_place_photos)
        // The viewer is recognised by the timeline module's "more" label.
        await(hasText(text(com.sysatra.feature.timeline.R.string.timeline_more)))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandInServer() {
            // Runs once before any test of the class and points the app at StandInBackend's
            // server.
            StandInBackend.serverForApp()
        }
    }
}
