/*
 * Defines the closed set of save banner toasts: plain text, partial save counts, or a rate-limited
 * saved count.
 */
package com.sysatra.feature.shared

sealed interface OriginalSaveBannerToast {
    data class Plain(val text: String) : OriginalSaveBannerToast
    data class Partial(val savedCount: Int, val failedCount: Int) : OriginalSaveBannerToast
    data class RateLimited(val savedCount: Int) : OriginalSaveBannerToast
}
