/*
 * Enumerates five kinds of search discovery pill, from browse to example.
 */
package com.sysatra.feature.timeline

enum class TimelineSearchDiscoveryPillKind {
    Browse,
    Person,
    Place,
    Recent,
    Example,
}
