package com.sysatra.feature.billing

/** A toast message backed by a string resource and its format arguments. */
sealed class BillingToast {
    /**
     * args fill the resource's format placeholders; leave empty for a string without any.
     */
    data class Res(val id: Int, val args: List<Any> = emptyList()) : BillingToast()
}
