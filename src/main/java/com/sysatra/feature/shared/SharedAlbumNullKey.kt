/*
 * Key function that ignores its argument and always returns null.
 */
package com.sysatra.feature.shared

object SharedAlbumNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
