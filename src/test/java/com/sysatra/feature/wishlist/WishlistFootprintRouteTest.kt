/*
 * Plain JUnit tests of the pure functions that build the confirm step of "create from footprint".
 * They use three clusters: a and b on day 10 and c on day 11, counted in epoch milliseconds, plus
 * one shop place. Day splits use UTC. The tests cover route order, day groups, the continue check,
 * picker neighbors, map stops, injecting bound places, merging confirmations and the date window.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistFootprintBoundPlace
import com.sysatra.feature.wishlist.domain.WishlistFootprintCluster
import com.sysatra.feature.wishlist.domain.WishlistFootprintConfirmSpec
import com.sysatra.feature.wishlist.domain.WishlistFootprintManualSelection
import com.sysatra.feature.wishlist.domain.WishlistFootprintMedia
import com.sysatra.feature.wishlist.domain.WishlistFootprintPickerDirection
import com.sysatra.feature.wishlist.domain.WishlistFootprintPlace
import com.sysatra.feature.wishlist.domain.WishlistFootprintUnlocatedDay
import com.sysatra.feature.wishlist.domain.wishlistFootprintCanContinue
import com.sysatra.feature.wishlist.domain.wishlistFootprintDayGroups
import com.sysatra.feature.wishlist.domain.wishlistFootprintInject
import com.sysatra.feature.wishlist.domain.wishlistFootprintMapStops
import com.sysatra.feature.wishlist.domain.wishlistFootprintMergeConfirmed
import com.sysatra.feature.wishlist.domain.wishlistFootprintOrdinals
import com.sysatra.feature.wishlist.domain.wishlistFootprintPickerNeighbor
import com.sysatra.feature.wishlist.domain.wishlistFootprintRouteClusters
import com.sysatra.feature.wishlist.domain.wishlistFootprintWindow
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** How the confirm step of "create from footprint" builds its route, day groups and injected places. */
class WishlistFootprintRouteTest {
    /**
     * Milliseconds in one day.
     */
    private val day = 86_400_000L
    /**
     * a is first seen 1 s into day 10 and b at 5 s, so a comes before b; c falls on the next UTC
     * day.
     */
    private val a = cluster("a", 35.0, 135.0, 10 * day + 1_000)
    private val b = cluster("b", 35.1, 135.1, 10 * day + 5_000)
    private val c = cluster("c", 35.2, 135.2, 11 * day + 1_000)
    /**
     * The shop sits about 0.0001 degrees from a.
     */
    private val shop = WishlistFootprintPlace("poi-1", "Shop", 35.0001, 135.0001)

    @Test
    fun routeOrdersClustersByTimeAndAddsConfirmedUnlocatedDays() {
        // The unlocated day holds one media item and spans the first 3 s of day 10, so it falls
        // among a and b.
        val unlocated = WishlistFootprintUnlocatedDay("unlocated:x", 10 * day, 10 * day + 3_000, listOf(WishlistFootprintMedia("m", false, 0.0)))
        // Clusters come in out of order and split across two lists; the route is expected as a,
        // unlocated:x, b, c, and the unlocated day takes the confirmed shop's latitude.
        val route = wishlistFootprintRouteClusters(listOf(c, a), listOf(b), listOf(unlocated), mapOf("unlocated:x" to shop))
        assertEquals(listOf("a", "unlocated:x", "b", "c"), route.map { it.id })
        assertEquals(shop.latitude, route[1].latitude, 0.0)
    }

    @Test
    fun dayGroupsSplitByLocalDayAndKeepUnplacedDaysAsDayItems() {
        val unlocated = WishlistFootprintUnlocatedDay("unlocated:y", 11 * day, 11 * day + 500, emptyList())
        // With UTC, a and b fall on day 10, while c and the unlocated day fall on day 11.
        val groups = wishlistFootprintDayGroups(listOf(a, b, c), listOf(unlocated), emptyMap(), ZoneOffset.UTC)
        assertEquals(2, groups.size)
        assertEquals(listOf("a", "b"), groups[0].stations.map { it.id })
        // The unlocated day starts at 11 × day + 0, which is before c at 11 × day + 1,000, so it
        // is listed first.
        assertEquals(listOf("unlocated:y", "c"), groups[1].items.map { it.id })
    }

    @Test
    fun continueNeedsOneConfirmedStationThatIsNotIgnored() {
        // No confirmation gives false, and so does confirming only a when a is ignored; confirming
        // a while ignoring b gives true.
        assertFalse(wishlistFootprintCanContinue(listOf(a, b), emptyMap(), emptySet()))
        assertFalse(wishlistFootprintCanContinue(listOf(a, b), mapOf("a" to shop), setOf("a")))
        assertTrue(wishlistFootprintCanContinue(listOf(a, b), mapOf("a" to shop), setOf("b")))
    }

    @Test
    fun pickerNeighborSkipsIgnoredStations() {
        val stations = listOf(a, b, c)
        // From a, the next station skips the ignored b and lands on c. a has no previous station,
        // and an unknown id gives null.
        assertEquals("c", wishlistFootprintPickerNeighbor("a", stations, setOf("b"), WishlistFootprintPickerDirection.Next)?.id)
        assertNull(wishlistFootprintPickerNeighbor("a", stations, emptySet(), WishlistFootprintPickerDirection.Previous))
        assertNull(wishlistFootprintPickerNeighbor("zz", stations, emptySet(), WishlistFootprintPickerDirection.Next))
    }

    @Test
    fun mapStopsUseConfirmedCoordinatesAndLeaveOutIgnored() {
        // The ordinals are counted over all three clusters, so c keeps ordinal 3 even though b is
        // left out.
        val stops = wishlistFootprintMapStops(listOf(a, b, c), mapOf("a" to shop), setOf("b"), wishlistFootprintOrdinals(listOf(a, b, c)))
        assertEquals(listOf("a", "c"), stops.map { it.clusterId })
        assertEquals(listOf(1, 3), stops.map { it.ordinal })
        assertEquals(shop.latitude, stops[0].latitude, 0.0)
    }

    @Test
    fun injectionBindsPlacesToTheirClusterOrMakesASyntheticOne() {
        // onA lies exactly on a; far lies at 40, 140, away from both clusters.
        val onA = bound("poi-a", a.latitude, a.longitude, "a-photo")
        val far = bound("poi-far", 40.0, 140.0, "far-photo")
        val injection = wishlistFootprintInject(listOf(onA, far), emptyList(), listOf(a, b), emptyList())
        assertEquals("poi-a", injection.candidates["a"]?.sourceKey)
        // The new cluster's id is the prefix followed by the place's source key.
        val synthetic = WishlistFootprintConfirmSpec.SYNTHETIC_CLUSTER_PREFIX + "poi-far"
        assertEquals(listOf(synthetic), injection.newClusters.map { it.id })
        assertEquals("poi-far", injection.candidates[synthetic]?.sourceKey)
    }

    @Test
    fun injectionLeavesHandPickedClustersAndMergeKeepsTheUsersChoice() {
        val onA = bound("poi-a", a.latitude, a.longitude, "a-photo")
        val manual = listOf(WishlistFootprintManualSelection("a", shop.latitude, shop.longitude))
        // A hand-picked selection on a keeps the bound place from becoming a candidate there.
        assertTrue(wishlistFootprintInject(listOf(onA), emptyList(), listOf(a), manual).candidates.isEmpty())
        // On the shared key a, the first map's entry wins; the result holds the keys of both maps.
        val merged = wishlistFootprintMergeConfirmed(mapOf("a" to shop), mapOf("a" to shop.copy(name = "Other"), "b" to shop))
        assertEquals("Shop", merged.getValue("a").name)
        assertEquals(setOf("a", "b"), merged.keys)
    }

    @Test
    fun windowKeepsAPhotoTakenInTheLastSecondOfTheLaterDay() {
        // The window covers days 10 and 11; its end is open at 12 × day, so 500 ms before that is
        // inside.
        val window = wishlistFootprintWindow(10 * day, 11 * day, ZoneOffset.UTC)
        assertTrue(12 * day - 500 in window)
        assertFalse(12 * day in window)
    }

    /**
     * Each cluster has one media item named after its id, so a bound asset such as "a-photo"
     * matches cluster a's photo.
     */
    private fun cluster(id: String, lat: Double, lng: Double, first: Long) =
        WishlistFootprintCluster(id, lat, lng, first, listOf(WishlistFootprintMedia("$id-photo", false, 0.0)), null, null)

    /**
     * The poi string fills both of the first two fields; the test later reads it back as the
     * source key.
     */
    private fun bound(poi: String, lat: Double, lng: Double, asset: String) =
        WishlistFootprintBoundPlace(poi, poi, lat, lng, 0L, asset, false, 0.0)
}
