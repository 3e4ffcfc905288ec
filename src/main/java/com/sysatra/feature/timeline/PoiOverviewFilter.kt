/*
 * Choices of POI overview scope: every item, confirmed only, or unconfirmed only.
 */
package com.sysatra.feature.timeline

enum class PoiOverviewFilter {
    All,
    Confirmed,
    Unconfirmed,
}
