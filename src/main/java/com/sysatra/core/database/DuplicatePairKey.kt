/*
 * Builds order-independent string keys for a pair of media ids.
 */
package com.sysatra.core.database

/** 标准化 mediaIdA|mediaIdB，保证顺序无关。 */
object DuplicatePairKey {
    fun ordered(lhs: Long, rhs: Long): Pair<Long, Long> =
        if (lhs <= rhs) lhs to rhs else rhs to lhs

    /**
     * The smaller id goes first, so make(7, 3) and make(3, 7) both give "3|7".
     */
    fun make(lhs: Long, rhs: Long): String {
        val (x, y) = ordered(lhs, rhs)
        return "$x$SEPARATOR$y"
    }

    fun isRejected(lhs: Long, rhs: Long, rejectedPairKeys: Set<String>): Boolean {
        // Skips building the key when no pairs are rejected.
        if (rejectedPairKeys.isEmpty()) return false
        return make(lhs, rhs) in rejectedPairKeys
    }

    private const val SEPARATOR = "|"
}
