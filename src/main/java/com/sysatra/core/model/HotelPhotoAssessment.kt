/*
 * Immutable holder pairing a list of names with two boolean flags.
 */
package com.sysatra.core.model

data class HotelPhotoAssessment(
    val names: List<String>,
    val crossedRename: Boolean,
    val hasUnresolvedDates: Boolean,
)
