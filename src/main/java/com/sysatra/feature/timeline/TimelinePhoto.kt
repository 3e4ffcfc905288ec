/*
 * Holds one timeline item's media, grouping, sharing and recognition data, plus a few computed
 * flags. The screenshot flag layers user choices over stored classification: marking as photo or a
 * Keep override wins first, then a Fold override, then the stored fold flag or the screen-capture
 * kind. The memory-photo flag is simply its inverse.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.model.BlobCryptoDto

data class TimelinePhoto(
    val id: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val displayName: String?,
    val width: Int,
    val height: Int,
    /** 入库时间（epoch 秒）。 */
    val dateAddedEpochSeconds: Long = 0L,
    val duplicateGroupId: String? = null,
    val duplicateCountInGroup: Int? = null,
    val isDuplicateRepresentative: Boolean = true,
    val burstGroupId: String? = null,
    val burstCountInGroup: Int? = null,
    val isBurstRepresentative: Boolean = true,
    val shouldFold: Boolean = false,
    /** 启发式是否建议折叠（与 [shouldFold] 对比可看出用户覆盖后的状态）。 */
    val heuristicShouldFold: Boolean = false,
    /** 内容类型；与 [UserFoldOverride] 共同决定 [effectiveIsScreenshot]。 */
    val contentKind: PhotoContentKind = PhotoContentKind.Unknown,
    val heuristicContentKind: PhotoContentKind = PhotoContentKind.Unknown,
    val isVideo: Boolean = false,
    val durationMs: Long = 0L,
    val isLivePhoto: Boolean = false,
    val isFavorite: Boolean = false,
    val hasConfirmedPlace: Boolean = false,
    val isInAnyAlbum: Boolean = false,
    /** 用户标记为照片后不再视为截屏。 */
    val userMarkedAsPhoto: Boolean = false,
    val userContentKindLocked: Boolean = false,
    /** [UserFoldOverride] 的 raw 值；null 表示无用户覆盖。 */
    val userOverrideRaw: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val foldReasonsJSON: String? = null,
    /** 非 null 时视为已隐藏。 */
    val userHiddenAtMillis: Long? = null,
    val serverFingerprintId: String? = null,
    val printedAtMillis: Long? = null,
    val isPrintingInProgress: Boolean = false,
    val isBlurry: Boolean = false,
    val hasClosedEyes: Boolean = false,
    val visionTopLabelsJSON: String? = null,
    /** 人脸个数：-1 = 未检测，>=0 = 人脸数。 */
    val faceCount: Int = -1,
    val shareCrypto: BlobCryptoDto? = null,
    val shareStableCacheKey: String? = null,
    val isRemoteSharePreview: Boolean = false,
    val shareVideoDownloadToken: String? = null,
    val shareVideoCrypto: BlobCryptoDto? = null,
    val liveMotionUrl: String? = null,
    val liveMotionDownloadToken: String? = null,
    val liveMotionCrypto: BlobCryptoDto? = null,
    val contributorDisplayName: String? = null,
    val personDisplayNames: List<String> = emptyList(),
    val faceTagStatus: String? = null,
) {
    // Takes the larger dimension, so a 3000x4000 portrait and a 4000x3000 landscape both give
    // 4000.
    val longEdge: Int
        get() = maxOf(width, height)

    // Any timestamp counts as hidden, including 0; only null leaves the item visible.
    val effectiveIsHidden: Boolean
        get() = userHiddenAtMillis != null

    /** 用户覆盖优先；否则按折叠标记或截屏类型判断。 */
    val effectiveIsScreenshot: Boolean
        get() {
            // This check runs first, so marking as photo beats even a Fold override, and Keep
            // beats shouldFold = true or a ScreenCapture kind.
            if (userMarkedAsPhoto || userOverrideRaw == UserFoldOverride.Keep.raw) return false
            // A Fold override returns true even when shouldFold is false and contentKind is not
            // ScreenCapture.
            if (userOverrideRaw == UserFoldOverride.Fold.raw) return true
            // Reached with no recognised override; heuristicShouldFold and heuristicContentKind
            // are not read, so only the stored values count.
            return shouldFold || contentKind == PhotoContentKind.ScreenCapture
        }

    // Because this is the exact negation, every override that changes the screenshot result also
    // changes this one.
    val isMemoryPhoto: Boolean
        get() = !effectiveIsScreenshot
}
