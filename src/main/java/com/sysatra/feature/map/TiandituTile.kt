/*
 * Identifies a tile by three integer coordinates; data class equality compares all three.
 */
package com.sysatra.feature.map

data class TiandituTile(
    val x: Int,
    val y: Int,
    val z: Int
)
