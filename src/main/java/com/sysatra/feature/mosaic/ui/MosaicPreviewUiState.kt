/*
 * Holds the mosaic preview screen's immutable state: the load phase, the composition and its
 * rendered bitmap, the chosen template, the glyph draft and committed glyph, and flags for export,
 * save and share.
 */
package com.sysatra.feature.mosaic.ui

import android.graphics.Bitmap

import com.sysatra.feature.mosaic.domain.MosaicComposition
import com.sysatra.feature.mosaic.domain.MosaicTemplate

/**
 * By default the state is LOADING with no composition or bitmap, and both glyph fields hold the
 * same character with the draft not flagged invalid.
 */
data class MosaicPreviewUiState(
    val loadState: MosaicLoadState = MosaicLoadState.LOADING,
    val composition: MosaicComposition? = null,
    val previewBitmap: Bitmap? = null,
    val preferredTemplate: MosaicTemplate = MosaicTemplate.HEART,
    /** 输入草稿；与已提交字分离。 */
    val glyphDraft: String = "爱",
    /** 已提交单字。 */
    val glyphText: String = "爱",
    val glyphDraftInvalid: Boolean = false,
    val isExporting: Boolean = false,
    val isSaving: Boolean = false,
    /** 保存结果反馈的 string res。 */
    val messageResId: Int? = null,
    val shareReady: Boolean = false,
)
