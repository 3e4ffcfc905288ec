/*
 * Holds one album's join settings as edited on screen; toSettings turns them into shared
 * auto-collect settings.
 */
package com.sysatra.feature.albums

import java.util.Date

data class JoinAlbumConfigUi(
    val token: String,
    val albumId: String,
    val albumTitle: String,
    val isEnabled: Boolean = true,
    val windowStart: Date,
    val windowEnd: Date,
    val wifiOnly: Boolean = true,
    val skipOnlyMe: Boolean = false,
    val includeScreenshots: Boolean = false,
    val previewBeforeCollect: Boolean = true,
)
