/*
 * Pairs one publish recommendation with the photo URIs shown as its preview.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri
import com.sysatra.feature.socialpublish.domain.PublishRecommendation

data class HubRecommendationRow(
    val recommendation: PublishRecommendation,
    val previewUris: List<Uri>,
)
