/*
 * Compile-time constants, 500 and 1, inlined by the compiler wherever they are used.
 */
package com.sysatra.core.model

object AlbumDescriptionPolicy {
    const val MAX_MANUAL_RUNES = 500
    const val CREDITS_PER_GENERATION = 1
}
