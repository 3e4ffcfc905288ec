/*
 * Builds a NavHostController whose graph holds a plain destination for every main tab route, album
 * detail and three billing routes. This lets navigation helpers run on the controller without
 * composing a NavHost. Tests drive openMainTab, MainTabFocusCollector and the two timeline
 * actions, then read the current route. Each test gets a fresh controller from the field
 * initializer, and @After drains the main looper.
 */
package com.sysatra.app.navigation

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavDestination
import androidx.navigation.NavDestinationBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.Navigator
import androidx.navigation.createGraph
import androidx.navigation.get
import com.sysatra.feature.common.MembershipEntryFocus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Plain destinations stand in for the composables, so the graph runs without a NavHost. */
@Navigator.Name("screen")
private class ScreenNavigator : Navigator<NavDestination>() {
    /**
     * A destination carries only its route; nothing is drawn when it becomes current.
     */
    override fun createDestination() = NavDestination(this)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainTabNavigationTest {
    /** Runs the main-looper work that changing Compose state queued (see AuthLoginRulesTest). */
    @After
    fun runPendingMainLooperWork() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The navigator must be registered before the graph that looks it up is set.
     */
    private val navController = NavHostController(RuntimeEnvironment.getApplication()).apply {
        navigatorProvider.addNavigator(ScreenNavigator())
        graph = createGraph(startDestination = MainTab.Photos.route) {
            // Every route a test lands on must be in the graph, or navigate throws
            // IllegalArgumentException.
            val routes = MainTab.entries.map { it.route } +
                listOf(ALBUM_DETAIL_ROUTE, "profile_membership", "profile_recharge", "profile_restore_packs?skuId={skuId}")
            routes.forEach { route ->
                destination(
                    NavDestinationBuilder(provider[ScreenNavigator::class], route).apply {
                        // The optional skuId is nullable with a null default, so the restore route
                        // resolves without a value.
                        if (route.contains("{skuId}")) {
                            argument("skuId") { type = NavType.StringType; nullable = true; defaultValue = null }
                        }
                    },
                )
            }
        }
    }

    /**
     * Starts at Photos, the graph's start destination.
     */
    private val route get() = navController.currentDestination?.route

    @Test
    fun tabsKeepTheirOwnStacks() {
        // Albums, then an album's detail; returning to Albums later must bring back the detail
        // page rather than the Albums root.
        navController.openMainTab(MainTab.Albums.route)
        navController.navigate(albumDetailRoute("album-7"))

        navController.openMainTab(MainTab.Photos.route)
        assertEquals(MainTab.Photos.route, route)
        navController.openMainTab(MainTab.Profile.route)
        assertEquals(MainTab.Profile.route, route)
        navController.openMainTab(MainTab.Albums.route)
        assertEquals(ALBUM_DETAIL_ROUTE, route)
    }

    @Test
    fun membershipRequestsOpenTheirBillingPage() = runBlocking {
        // emit suspends, so runBlocking lets the test call it and read the route after each
        // request.
        val collector = MainTabFocusCollector(navController)

        collector.emit(MembershipEntryFocus.Recharge)
        assertEquals("profile_recharge", route)
        collector.emit(MembershipEntryFocus.RestorePacks)
        assertEquals("profile_restore_packs?skuId={skuId}", route)
        // None leads to the membership page itself.
        collector.emit(MembershipEntryFocus.None)
        assertEquals("profile_membership", route)
    }

    @Test
    fun nearbySearchFromAnAlbumOpensSearchOnPhotos() {
        navController.navigate(MainTab.Albums.route)
        navController.navigate(albumDetailRoute("album-7"))
        val search = mutableStateOf(false)

        // Builds the action and calls it at once; it must leave the album stack for Photos and
        // turn search on.
        OpenTimelineNearbySearchAction2(navController, search)()

        assertEquals(MainTab.Photos.route, route)
        assertTrue(search.value)
    }

    @Test
    fun photoJumpClosesSearchAndShowsPhotos() {
        navController.navigate(albumDetailRoute("album-7"))
        val search = mutableStateOf(true)
        // Both flags start true, so the test can show the jump clears each of them.
        val fromDraft = mutableStateOf(true)

        OpenTimelinePhotoJumpAction(navController, search, fromDraft)()

        assertEquals(MainTab.Photos.route, route)
        assertFalse(search.value)
        assertFalse(fromDraft.value)
    }
}
