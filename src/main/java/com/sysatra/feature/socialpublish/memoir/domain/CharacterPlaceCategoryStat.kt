/*
 * Pairs a place category with how many places fall in it.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class CharacterPlaceCategoryStat(
    val category: CharacterPlaceCategory,
    val placeCount: Int,
)
