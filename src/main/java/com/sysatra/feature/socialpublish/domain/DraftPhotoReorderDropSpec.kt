/*
 * List reorder helpers for dragging photos in the grid. Each helper returns a new list, the input
 * list itself when nothing moves, or null when a ref is missing. Positions come from indexOf, so
 * with duplicate refs only the first occurrence is moved or targeted.
 */
package com.sysatra.feature.socialpublish.domain

/** Pure reorder rules for the photo grid drag. */
object DraftPhotoReorderDropSpec {

    const val ADD_TILE_REF = "_addPhotoTile"

    /**
     * Moving lands at the target's original index, so it ends after the target when moving
     * forward: [a,b,c,d] moving a to c gives [b,c,a,d], and moving d to b gives [a,d,b,c].
     */
    fun reordered(refs: List<String>, moving: String, to: String): List<String>? {
        if (moving == to) return refs
        val fromIndex = refs.indexOf(moving)
        val toIndex = refs.indexOf(to)
        if (fromIndex < 0 || toIndex < 0) return null
        val copy = refs.toMutableList()
        copy.removeAt(fromIndex)
        copy.add(toIndex, moving)
        return copy
    }

    fun reorderedBefore(refs: List<String>, moving: String, before: String): List<String>? {
        if (moving == before) return refs
        val fromIndex = refs.indexOf(moving)
        val beforeIndex = refs.indexOf(before)
        if (fromIndex < 0 || beforeIndex < 0) return null
        val copy = refs.toMutableList()
        copy.removeAt(fromIndex)
        // Removing an earlier item shifts the target one place left, so one is subtracted:
        // [a,b,c,d] moving a before c gives [b,c,d], then inserting at 1 gives [b,a,c,d].
        val insertAt = if (fromIndex < beforeIndex) beforeIndex - 1 else beforeIndex
        copy.add(insertAt, moving)
        return copy
    }

    fun reorderedToEnd(refs: List<String>, moving: String): List<String>? {
        val fromIndex = refs.indexOf(moving)
        if (fromIndex < 0) return null
        // An item already last returns the same list instance and makes no copy.
        if (fromIndex == refs.lastIndex) return refs
        val copy = refs.toMutableList()
        copy.removeAt(fromIndex)
        copy.add(moving)
        return copy
    }
}
