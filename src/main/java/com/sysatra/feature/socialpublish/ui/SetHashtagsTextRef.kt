/*
 * Wraps receiver.setHashtagsText as a (String) -> Unit function, forwarding each value.
 */
package com.sysatra.feature.socialpublish.ui

private class SetHashtagsTextRef(private val receiver: SocialDraftViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.setHashtagsText(value)
}
