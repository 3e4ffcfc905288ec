/*
 * Checks wishlist domain functions as plain JVM unit tests, with no Android runtime. Three kinds
 * of submission (a city, a searched candidate and a bound place) are turned into write requests
 * with toWriteRequest, and their scope, keys, points and address are inspected. The helpers for
 * the city subtitle, bound-place filtering, recent bound places and POI upstream failure are
 * called with small fixed inputs and exact expected outputs.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistAddPlaceCandidate
import com.sysatra.feature.wishlist.domain.WishlistBoundPlace
import com.sysatra.feature.wishlist.domain.WishlistBoundPlaceLink
import com.sysatra.feature.wishlist.domain.WishlistCityEntry
import com.sysatra.feature.wishlist.domain.toSubmission
import com.sysatra.feature.wishlist.domain.wishlistBoundPlaceSubmission
import com.sysatra.feature.wishlist.domain.wishlistCitySubmission
import com.sysatra.feature.wishlist.domain.wishlistCitySubtitle
import com.sysatra.feature.wishlist.domain.wishlistFilterBoundPlaces
import com.sysatra.feature.wishlist.domain.wishlistPoiUpstreamFailure
import com.sysatra.feature.wishlist.domain.wishlistRecentBoundPlaces
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the add-place sheet sends for a city, a candidate and a bound place, and how its lists are narrowed. */
class WishlistAddPlaceRulesTest {
    /**
     * One city entry shared by the submission test and the subtitle test.
     */
    private val kyoto = WishlistCityEntry(qid = "Q34600", name = "京都", nameEn = "Kyoto", countryCode = "JP", admin1 = "Kyoto Prefecture")

    @Test
    fun cityIsAddedWithCityScopeAndNoPoint() {
        // A city submission carries the city's qid with scope "city" and no coordinate points.
        val request = wishlistCitySubmission(kyoto).toWriteRequest()
        assertEquals("city", request.scope)
        assertEquals("Q34600", request.cityQid)
        assertTrue(request.points.isEmpty())
    }

    @Test
    fun candidateIsAddedAsPlaceAtItsCoordinate() {
        val candidate = WishlistAddPlaceCandidate(
            sourceKey = "amap:B01", name = "Tea House", address = null, latitude = 35.0, longitude = 135.7,
            distanceMeters = null, type = "cafe", country = null, province = null, city = "Kyoto",
        )
        // A candidate's latitude and longitude become exactly one point with scope "place", and
        // its null address is sent as an empty string.
        val request = candidate.toSubmission().toWriteRequest()
        assertEquals("place", request.scope)
        assertEquals(1, request.points.size)
        assertEquals("", request.address)
    }

    @Test
    fun boundPlaceCarriesOnlyItsKeyAndName() {
        // A bound place sends only its key as sourceKey and no points.
        val request = wishlistBoundPlaceSubmission(WishlistBoundPlace("poi:1", "Shrine", 5L)).toWriteRequest()
        assertEquals("poi:1", request.sourceKey)
        assertTrue(request.points.isEmpty())
    }

    @Test
    fun citySubtitleShowsLatinNameRegionAndCountryOnlyWhenTheyHelp() {
        // With true, "Japan", true, the Latin name, admin1 and country are joined with " · ". With
        // false, "Japan", false, only the country remains. With no country and both flags false,
        // the result is null.
        assertEquals("Kyoto · Kyoto Prefecture · Japan", wishlistCitySubtitle(kyoto, true, "Japan", true))
        assertEquals("Japan", wishlistCitySubtitle(kyoto, false, "Japan", false))
        assertNull(wishlistCitySubtitle(kyoto, false, null, false))
    }

    @Test
    fun boundPlacesFilterByTrimmedQueryIgnoringCase() {
        val places = listOf(WishlistBoundPlace("a", "Fushimi Inari", 1L), WishlistBoundPlace("b", "Kinkaku-ji", 2L))
        // A query that is blank after trimming returns the list unchanged.
        assertEquals(places, wishlistFilterBoundPlaces(places, "  "))
        // " inari " is trimmed and compared without case, so it matches "Fushimi Inari" only.
        assertEquals(listOf(places[0]), wishlistFilterBoundPlaces(places, " inari "))
    }

    @Test
    fun recentBoundPlacesKeepOnePerKeyNewestFirst() {
        // The two links for key a (third values 1 and 3) collapse into one that keeps the name
        // from 3, "Shrine". Then a (3) sorts before b (2).
        val places = wishlistRecentBoundPlaces(
            listOf(
                WishlistBoundPlaceLink("a", "Old name", 1L),
                WishlistBoundPlaceLink("b", "Temple", 2L),
                WishlistBoundPlaceLink("a", "Shrine", 3L),
            ),
        )
        assertEquals(listOf("a", "b"), places.map { it.poiKey })
        assertEquals("Shrine", places[0].displayName)
    }

    @Test
    fun onlyGatewayStatusesOrUpstreamCodesCountAsUpstreamFailure() {
        // 502 counts with no code; 500 counts only because of the POI_UPSTREAM_ERROR code; 400
        // with another message does not count.
        assertTrue(wishlistPoiUpstreamFailure(502, null))
        assertTrue(wishlistPoiUpstreamFailure(500, "POI_UPSTREAM_ERROR"))
        assertFalse(wishlistPoiUpstreamFailure(400, "bad query"))
    }
}
