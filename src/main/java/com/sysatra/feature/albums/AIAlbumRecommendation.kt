/*
 * Holds one AI album suggestion, meaning its copy variant and matching media IDs, and turns it
 * into display strings. The composable helpers read strings in composition, while
 * resolvedAlbumTitle takes Resources, so it can be called outside composition.
 */
package com.sysatra.feature.albums

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

data class AIAlbumRecommendation(
    val stableKey: String,
    val copy: AlbumRecommendationCopy,
    val matchingMediaIds: List<Long>,
    val parseDescription: String,
) {
    /**
     * With 10 matching IDs, the first 4 are previews and extraCount is 6; with 3 IDs, there are 3
     * previews and extraCount is 0.
     */
    val previewMediaIds: List<Long>
        get() = matchingMediaIds.take(4)

    /**
     * Read from the copy variant rather than from matchingMediaIds.size, so the two counts can
     * differ.
     */
    val photoCount: Int
        get() = when (copy) {
            is AlbumRecommendationCopy.Place -> copy.photoCount
            is AlbumRecommendationCopy.RecentMonth -> copy.photoCount
        }

    val extraCount: Int
        get() = (matchingMediaIds.size - previewMediaIds.size).coerceAtLeast(0)
}

@Composable
fun albumRecommendationTitle(reco: AIAlbumRecommendation): String =
    when (val copy = reco.copy) {
        is AlbumRecommendationCopy.Place -> stringResource(R.string.albums_reco_place_title, copy.placeName)
        is AlbumRecommendationCopy.RecentMonth -> stringResource(R.string.albums_reco_recent_title)
    }

@Composable
fun albumRecommendationReason(reco: AIAlbumRecommendation): String =
    pluralStringResource(R.plurals.albums_photo_count, reco.photoCount, reco.photoCount)

/**
 * Uses the album_title string IDs, which are separate from the card title strings in
 * albumRecommendationTitle.
 */
fun AIAlbumRecommendation.resolvedAlbumTitle(resources: Resources): String =
    when (val copy = this.copy) {
        is AlbumRecommendationCopy.Place -> resources.getString(R.string.albums_reco_place_album_title, copy.placeName)
        is AlbumRecommendationCopy.RecentMonth -> resources.getString(R.string.albums_reco_recent_album_title)
    }
