package com.sysatra.feature.socialpublish.domain

import android.content.res.Resources

/**
 * A user-facing message kept as string resource references and turned into text later via
 * [resolve].
 *
 * [Res] holds the resource id plus any bound format args; [Wrapped] formats the resolved text
 * of another notice into its own resource string.
 */
sealed class LongformNotice {
    data class Res(val id: Int, val args: List<Any> = emptyList()) : LongformNotice()
    data class Wrapped(val id: Int, val inner: LongformNotice) : LongformNotice()

    /**
     * Wrapped resolves its inner notice first and passes that text as the single format argument,
     * so nesting recurses to any depth.
     */
    fun resolve(res: Resources): String = when (this) {
        is Res -> if (args.isEmpty()) res.getString(id) else res.getString(id, *args.toTypedArray())
        is Wrapped -> res.getString(id, inner.resolve(res))
    }
}
