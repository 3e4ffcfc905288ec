/*
 * Holds scrubber years and each year's months; a year missing from the map yields an empty month
 * list.
 */
package com.sysatra.feature.timeline

data class TimeScrubberCatalog(
    val years: List<TimeScrubberYear>,
    val monthsByYear: Map<Int, List<TimeScrubberMonth>>,
) {
    val isEmpty: Boolean get() = years.isEmpty()

    fun months(year: Int): List<TimeScrubberMonth> = monthsByYear[year].orEmpty()
}
