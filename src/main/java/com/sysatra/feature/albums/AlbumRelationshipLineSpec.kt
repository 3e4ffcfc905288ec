/*
 * Holds a string resource, its format arguments and audience resource ids for one line.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

internal data class AlbumRelationshipLineSpec(
    @StringRes val textRes: Int,
    val args: List<Any> = emptyList(),
    val audienceResIds: List<Int> = emptyList(),
)
