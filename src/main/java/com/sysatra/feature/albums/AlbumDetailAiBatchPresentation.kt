package com.sysatra.feature.albums

import androidx.annotation.StringRes

/** UI model of an AI photo batch shown on the album detail screen. */
data class AlbumDetailAiBatchPresentation(
    val batchId: String,
    val photoCount: Int,
    val previewUris: List<String>,
    @StringRes val titleRes: Int,
    @StringRes val subtitleRes: Int,
)
