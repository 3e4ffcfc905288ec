/*
 * Holds one photo's shot time and optional coordinates, the input to supplement search.
 */
package com.sysatra.feature.socialpublish.domain

data class SocialDraftSupplementSearchRecord(
    val dateTakenMillis: Long,
    val latitude: Double?,
    val longitude: Double?,
)
