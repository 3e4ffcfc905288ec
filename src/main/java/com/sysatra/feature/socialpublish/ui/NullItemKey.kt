package com.sysatra.feature.socialpublish.ui

/**
 * Default lazy item content type: always `null`.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument: every call returns null whatever item is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
