/*
 * Enforces a 60-code-point limit on trimmed blurb text and spots edits by comparing trimmed texts.
 */
@file:JvmName("WishlistBlurbKt")

package com.sysatra.feature.wishlist.domain

import kotlin.ranges.coerceAtLeast

/**
 * Counts code points, so a surrogate-pair emoji counts as one.
 */
internal fun wishlistBlurbRuneCount(text: String): Int = text.codePointCount(0, text.length)

internal fun wishlistBlurbNormalized(text: String): String = text.trim()

/** At most 60 code points after trimming; empty is allowed. */
internal fun wishlistBlurbCanSave(text: String): Boolean =
    wishlistBlurbRuneCount(wishlistBlurbNormalized(text)) <= 60

/**
 * A 63-point trimmed text gives 3; 60 or fewer give 0.
 */
internal fun wishlistBlurbOverCount(text: String): Int =
    (wishlistBlurbRuneCount(wishlistBlurbNormalized(text)) - 60).coerceAtLeast(0)

internal fun wishlistBlurbChanged(current: String, initial: String): Boolean =
    wishlistBlurbNormalized(current) != wishlistBlurbNormalized(initial)
