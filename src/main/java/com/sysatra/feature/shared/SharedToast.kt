package com.sysatra.feature.shared

import androidx.annotation.StringRes

/**
 * A transient message: a string resource plus its format args.
 */
sealed class SharedToast {
    /**
     * Args default to empty, so an id alone renders unformatted.
     */
    data class Res(@StringRes val id: Int, val args: List<Any> = emptyList()) : SharedToast()
}
