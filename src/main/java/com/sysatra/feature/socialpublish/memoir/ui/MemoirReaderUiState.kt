package com.sysatra.feature.socialpublish.memoir.ui

import android.graphics.Bitmap
import com.sysatra.core.database.MemoirGenerationEntity
import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.feature.socialpublish.domain.ArticleBlock

/**
 * 回忆录阅读页的界面状态。
 */
data class MemoirReaderUiState(
    val record: MemoirGenerationEntity? = null,
    val title: String = "",
    val coverRef: String = "",
    /** 照片引用的排列顺序。 */
    val orderedRefs: List<String> = emptyList(),
    /** 插图数量上限。 */
    val illustrationCap: Int = 12,
    val blocks: List<ArticleBlock> = emptyList(),
    val thumbs: Map<String, MemoirThumbProjection> = emptyMap(),
    /** assetId → 照片引用。 */
    val refByAssetId: Map<String, String> = emptyMap(),
    /** 插图选择器的候选照片。 */
    val pickerCandidates: List<MemoirGenerationPhotoItem> = emptyList(),
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val exporting: Boolean = false,
    val exportKind: MemoirExportKind? = null,
    val exportBitmaps: List<Bitmap> = emptyList(),
    val error: String? = null,
    /** 复制/分享轻提示。 */
    val copied: String? = null,
    val savedCount: Int? = null,
    val savedKind: MemoirExportKind? = null,
    val showDelete: Boolean = false,
    val showIllustrationPicker: Boolean = false,
    /** 插图相关提示。 */
    val illustrationNotice: String? = null,
    val missing: Boolean = false,
)
