/*
 * Wraps receiver.setPostHighlight as a (String) -> Unit function, forwarding each value.
 */
package com.sysatra.feature.socialpublish.ui

private class SetPostHighlightRef(private val receiver: SocialDraftViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.setPostHighlight(value)
}
