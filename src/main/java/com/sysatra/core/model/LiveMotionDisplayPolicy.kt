/*
 * Decides whether remote Live motion shows: a null album flag counts as allowed, and both album
 * and entry must allow it.
 */
package com.sysatra.core.model

/** 相册仅照片时不展示 Live。 */
object LiveMotionDisplayPolicy {
    /** includeLiveMotion 为 null 时按「含 Live」处理。 */
    fun albumAllowsLiveMotion(includeLiveMotion: Boolean?): Boolean =
        includeLiveMotion != false

    fun shouldShowRemoteLiveMotion(
        albumIncludeLiveMotion: Boolean,
        entryHasLiveMotion: Boolean,
    ): Boolean = albumIncludeLiveMotion && entryHasLiveMotion
}
