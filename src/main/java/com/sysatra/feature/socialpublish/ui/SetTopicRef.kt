/*
 * Wraps receiver.setTopic as a (String) -> Unit function, forwarding each value.
 */
package com.sysatra.feature.socialpublish.ui

private class SetTopicRef(private val receiver: SocialDraftViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.setTopic(value)
}
