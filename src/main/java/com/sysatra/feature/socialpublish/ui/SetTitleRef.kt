/*
 * Wraps receiver.setTitle as a (String) -> Unit function, forwarding each value.
 */
package com.sysatra.feature.socialpublish.ui

private class SetTitleRef(private val receiver: SocialDraftViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.setTitle(value)
}
