/*
 * Optional cover and scene-removal callbacks, each taking a Long and null by default.
 */
package com.sysatra.feature.timeline

data class PhotoViewerClusterFilmstripActions(
    val onSetAsCover: ((Long) -> Unit)? = null,
    val onRemoveFromScene: ((Long) -> Unit)? = null,
)
