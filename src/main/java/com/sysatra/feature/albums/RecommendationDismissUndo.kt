/*
 * Holds a recommendation and the string resource id for its undo message.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

data class RecommendationDismissUndo(
    val reco: AIAlbumRecommendation,
    @StringRes val messageRes: Int,
)
