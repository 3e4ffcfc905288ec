/*
 * Two reasons a recommendation can be dismissed: ThisTime or Profile.
 */
package com.sysatra.feature.albums

enum class RecommendationDismissReason {
    ThisTime,
    Profile,
}
