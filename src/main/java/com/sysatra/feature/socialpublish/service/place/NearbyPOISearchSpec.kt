/*
 * Search radii in meters sent to the server: a wide one for keyword search and a narrow one for
 * nearby lookup.
 */
package com.sysatra.feature.socialpublish.service.place

object NearbyPOISearchSpec {
    const val SERVER_KEYWORD_RADIUS_METERS = 50_000
    const val SERVER_NEARBY_RADIUS_METERS = 3000
}
