package com.sysatra.feature.common

/**
 * Coverage of the places pass. `geocodePending`, `geocodeInFlight` and
 * `footprintClassificationPending` are backlog counts; `unrecognized` is not
 * backlog. `clusterTotal` / `namedClusterCount` / `resolvedClusterCount` are the
 * place-map numbers, passed through for display.
 *
 * A `null` backlog field makes the coverage unknown and so never "Done".
 */
data class PlaceWorkCoverage(
    val geocodePending: Int? = null,
    val geocodeInFlight: Int? = null,
    val footprintClassificationPending: Int? = null,
    val unrecognized: Int = 0,
    val clusterTotal: Int? = null,
    val resolvedClusterCount: Int? = null,
    val namedClusterCount: Int? = null
) {
    /**
     * Only the three backlog counts matter here. A null place-map count or any unrecognized value
     * never makes the read unknown, and neither blocks "Done".
     */
    val hasUnknownRead: Boolean
        get() = geocodePending == null || geocodeInFlight == null ||
            footprintClassificationPending == null

    /**
     * "Done" only when every backlog count, including `geocodeInFlight`, is 0.
     * `unrecognized` is excluded. Unknown reads ⇒ never drained.
     */
    val isDrained: Boolean
        get() = !hasUnknownRead &&
            geocodePending == 0 &&
            geocodeInFlight == 0 &&
            footprintClassificationPending == 0
}
