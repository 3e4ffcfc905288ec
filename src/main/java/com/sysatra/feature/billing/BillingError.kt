/*
 * Billing error as a string resource id with optional format arguments.
 */
package com.sysatra.feature.billing

import androidx.annotation.StringRes

sealed class BillingError {
    data class Res(
        @StringRes val id: Int,
        val args: List<Any> = emptyList(),
    ) : BillingError()
}
