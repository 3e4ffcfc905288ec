/*
 * Pairs one float offset with a list of string ids as a value-equal record.
 */
package com.sysatra.feature.wishlist

internal data class RowShift(val offset: Float, val ids: List<String>)
