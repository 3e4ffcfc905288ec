package com.sysatra.feature.socialpublish.ui

/**
 * Single shared instance; the Nothing? return type allows only null.
 */
internal object LongformVariantPreviewNoOp : (String) -> Nothing? {
    // Preview callback that ignores its input and yields null.
    override fun invoke(@Suppress("UNUSED_PARAMETER") markdown: String): Nothing? = null
}
