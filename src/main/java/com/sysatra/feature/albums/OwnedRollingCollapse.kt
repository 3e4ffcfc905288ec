/*
 * Pairs a list of albums with one adopted album id, which may be null.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

data class OwnedRollingCollapse(
    val albums: List<AlbumDto>,
    val adoptedId: String?,
)
