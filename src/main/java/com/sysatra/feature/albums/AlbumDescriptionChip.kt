/*
 * Chip content takes one of three shapes: literal text, a list of place names, or named people
 * plus a count of unnamed ones.
 */
package com.sysatra.feature.albums

sealed class AlbumDescriptionChip {
    data class Literal(val text: String) : AlbumDescriptionChip()
    data class Places(val names: List<String>) : AlbumDescriptionChip()
    data class People(
        val named: List<String>,
        val unnamedCount: Int,
    ) : AlbumDescriptionChip()
}
