/*
 * Wraps receiver.hasVLCache as a (String) -> Boolean function, forwarding each value.
 */
package com.sysatra.feature.socialpublish.ui

private class HasVlCacheRef(private val receiver: SocialDraftViewModel) : (String) -> Boolean {
    override fun invoke(value: String) = receiver.hasVLCache(value)
}
