/*
 * Wraps receiver.setBody as a (String) -> Unit function, forwarding each value.
 */
package com.sysatra.feature.socialpublish.ui

private class SetBodyRef(private val receiver: SocialDraftViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.setBody(value)
}
