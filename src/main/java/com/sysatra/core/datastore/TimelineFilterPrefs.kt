/*
 * Holds the raw string values for timeline chip selection and video sort order, with defaults.
 */
package com.sysatra.core.datastore

data class TimelineFilterPrefs(
    val chipSelectionRaw: String = "media",
    val videoSortOrderRaw: String = "takenAtDesc",
)
