/*
 * Checks the wishlist domain's navigation rules: which map providers count as installed, how the
 * menu orders them, which places can be navigated at all, and the URI each provider receives.
 * Installation is decided by the predicate given to wishlistInstalledMapProviders, so no package
 * manager is needed. The URI test sets the default locale to German around its calls, where a
 * comma is the decimal separator. Because the expected numbers are formatted with Locale.US, a URI
 * built with the default locale would fail to match.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistPlacePointDto
import com.sysatra.feature.wishlist.domain.WishlistMapProvider
import com.sysatra.feature.wishlist.domain.WishlistNavigationChoice
import com.sysatra.feature.wishlist.domain.distanceMeters
import com.sysatra.feature.wishlist.domain.wishlistInstalledMapProviders
import com.sysatra.feature.wishlist.domain.wishlistMapNavigationUri
import com.sysatra.feature.wishlist.domain.wishlistNavigationMenu
import com.sysatra.feature.wishlist.domain.wishlistPlaceCanNavigate
import com.sysatra.feature.wishlist.domain.wishlistWgs84ToGcj02
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The "navigate to a place" dialog: which map apps it offers, and the hand-off URI for each. */
class WishlistNavigationRulesTest {
    /**
     * Builds a one-point place; kind defaults to "poi", and callers override kind or points to get
     * places that cannot be navigated.
     */
    private fun place(lat: Double, lng: Double, kind: String = "poi") =
        WishlistPlaceDto(id = "p", displayName = "Forbidden City", kind = kind, points = listOf(WishlistPlacePointDto(lat, lng)))

    @Test
    fun theMenuLeadsWithTheLastInstalledPickAndAlwaysOffersTheSystemMap() {
        // The predicate reports only Amap as present, yet the result also holds System, which is
        // offered without a check.
        val installed = wishlistInstalledMapProviders { it == WishlistMapProvider.Amap }
        assertEquals(setOf(WishlistMapProvider.System, WishlistMapProvider.Amap), installed)
        assertEquals(
            listOf(WishlistNavigationChoice(WishlistMapProvider.Amap, lastUsed = true), WishlistNavigationChoice(WishlistMapProvider.System, lastUsed = false)),
            wishlistNavigationMenu(hasCoordinate = true, lastUsed = WishlistMapProvider.Amap, installed = installed),
        )
        // A last pick that is no longer installed is not offered.
        assertEquals(
            listOf(WishlistMapProvider.Amap, WishlistMapProvider.System),
            wishlistNavigationMenu(true, WishlistMapProvider.Baidu, installed).map { it.provider },
        )
        // Without a coordinate the menu is empty, whatever is installed.
        assertTrue(wishlistNavigationMenu(hasCoordinate = false, lastUsed = null, installed = installed).isEmpty())
        // Refused even though the collection has a point: the kind alone rules it out.
        assertFalse(wishlistPlaceCanNavigate(place(39.9, 116.4, kind = "collection")))
        assertFalse(wishlistPlaceCanNavigate(place(39.9, 116.4).copy(points = emptyList())))
    }

    @Test
    fun chineseMapsGetGcj02WhileGoogleAndGeoKeepTheStoredFixInAnyLocale() {
        val beijing = place(39.908692, 116.397477)
        // Computed once, so the expected Amap and Baidu values come from the same converted
        // coordinate the URIs should carry.
        val gcj = wishlistWgs84ToGcj02(39.908692, 116.397477)
        // The mainland datum shifts the marker by a few hundred metres.
        assertTrue(distanceMeters(39.908692, 116.397477, gcj.latitude, gcj.longitude) in 100.0..1000.0)
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            val amap = wishlistMapNavigationUri(WishlistMapProvider.Amap, beijing)!!
            // The URI itself is the assertion message, so a failure shows what was built.
            assertTrue(amap, amap.contains("&lat=${"%.6f".format(Locale.US, gcj.latitude)}&lon=${"%.6f".format(Locale.US, gcj.longitude)}&"))
            val baidu = wishlistMapNavigationUri(WishlistMapProvider.Baidu, beijing)!!
            assertTrue(baidu, baidu.contains("coord_type=gcj02") && baidu.contains("%.6f".format(Locale.US, gcj.latitude)))
            // Google and geo keep the stored fix unchanged, with six decimals and dot separators
            // despite the German locale.
            assertEquals("google.navigation:q=39.908692,116.397477&mode=d", wishlistMapNavigationUri(WishlistMapProvider.Google, beijing))
            assertTrue(wishlistMapNavigationUri(WishlistMapProvider.System, beijing)!!.startsWith("geo:39.908692,116.397477?q="))
        } finally {
            // Restored in finally, since the default locale is JVM-wide and would otherwise reach
            // later tests.
            Locale.setDefault(saved)
        }
        // Outside China the datum is WGS84: no shift.
        val tokyo = wishlistMapNavigationUri(WishlistMapProvider.Amap, place(35.681236, 139.767125))!!
        // Both values are written with six decimals, the same precision as the Amap URI's
        // coordinates.
        assertTrue(tokyo, tokyo.contains("&lat=35.681236&lon=139.767125&"))
    }
}
