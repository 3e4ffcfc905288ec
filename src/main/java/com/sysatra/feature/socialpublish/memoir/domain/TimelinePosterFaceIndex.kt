package com.sysatra.feature.socialpublish.memoir.domain

// Face-index gate for moments poster exclusion: face-bearing when `faceCount > 0`; unknown/not indexed stays eligible.
object TimelinePosterFaceIndex {
    const val minimumIndexedFaceCount: Int = 1

    /**
     * Null counts as 0, so a photo with no face index is never treated as face-bearing.
     */
    fun isIndexedAsContainingFace(faceCount: Int?): Boolean = (faceCount ?: 0) >= minimumIndexedFaceCount
}
