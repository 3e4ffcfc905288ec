/*
 * Pairs one recognized text line with its normalized bounding box.
 */
package com.sysatra.feature.socialpublish.domain

data class MemoirOcrLine(
    val text: String,
    val boundingBox: NormalizedRect,
)
