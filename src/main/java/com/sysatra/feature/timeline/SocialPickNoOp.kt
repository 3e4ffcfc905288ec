/*
 * Ignores both arguments and returns Unit. It is suspend, so it fits suspending call sites.
 */
package com.sysatra.feature.timeline

internal object SocialPickNoOp {
    suspend operator fun invoke(
        openSocialPick: Boolean,
        openSocialPickTab: String?,
    ) = Unit
}
