/*
 * Crop area stored as left and top offsets plus one side length.
 */
package com.sysatra.feature.people

data class FaceSquareCropRect(val left: Int, val top: Int, val side: Int)
