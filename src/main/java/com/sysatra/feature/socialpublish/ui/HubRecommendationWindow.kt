/*
 * Two time windows for hub recommendations: today or recent days.
 */
package com.sysatra.feature.socialpublish.ui

enum class HubRecommendationWindow {
    TODAY,
    RECENT_DAYS,
}
