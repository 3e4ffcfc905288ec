/*
 * Holds a country name together with a list of city names.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class MemoryTimelineTripInfo(
    val countryName: String,
    val cityNames: List<String>,
)
