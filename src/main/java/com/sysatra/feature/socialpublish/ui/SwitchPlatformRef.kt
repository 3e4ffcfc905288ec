/*
 * Wraps receiver.switchPlatform as a (SocialPlatform) -> Unit function, forwarding each chosen
 * platform to the view model.
 */
package com.sysatra.feature.socialpublish.ui

private class SwitchPlatformRef(private val receiver: SocialDraftViewModel) : (com.sysatra.feature.socialpublish.domain.SocialPlatform) -> Unit {
    override fun invoke(value: com.sysatra.feature.socialpublish.domain.SocialPlatform) = receiver.switchPlatform(value)
}
