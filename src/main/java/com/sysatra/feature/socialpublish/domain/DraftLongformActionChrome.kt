/*
 * Carries the longform primary button state produced by DraftLongformActionChromePolicy.chrome,
 * which sets each optional count to null when its line is hidden.
 */
package com.sysatra.feature.socialpublish.domain

import androidx.annotation.StringRes

data class DraftLongformActionChrome(
    @StringRes val titleRes: Int,
    val priceCredits: Int?,
    val paidPendingCredits: Int?,
    val regroupAttempts: Int?,
    val regroupRemaining: Int?,
    val regroupAttemptsIsWarning: Boolean,
    val showDraftPoolHint: Boolean,
    val enabled: Boolean,
    val showProgress: Boolean,
)
