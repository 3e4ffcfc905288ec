/*
 * Holds the screen's immutable state: album recommendations, in-album rows, a loading flag and a
 * notify toggle.
 */
package com.sysatra.feature.profile

import com.sysatra.feature.albums.AIAlbumRecommendation

/**
 * With every default, this is an empty, idle state with notifications off; change it through copy,
 * since all fields are val.
 */
data class AiSuggestionsHubUiState(
    val recommendations: List<AIAlbumRecommendation> = emptyList(),
    val inAlbumRows: List<AiHubInAlbumRow> = emptyList(),
    val isLoading: Boolean = false,
    val notifyEnabled: Boolean = false,
)
