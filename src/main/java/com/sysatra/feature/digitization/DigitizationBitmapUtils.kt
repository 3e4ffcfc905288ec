/*
 * Checks and frees the bitmaps that a digitization flow state holds. The nullable isDisplayable
 * extensions test each holder down to its Bitmap, and hasRecycledBitmaps combines them across
 * every state field. recycleAllBitmaps frees everything by calling recycleEditorBitmaps first,
 * then safeRecycle on the other fields.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap
import android.util.Log

/** 判断 Bitmap 是否可安全绘制到 Canvas（未回收、尺寸有效）。 */
fun Bitmap?.isDisplayable(): Boolean {
    if (this == null) return false
    if (isRecycled) return false
    if (width <= 0 || height <= 0) return false
    return true
}

fun ScanArtifact?.isDisplayable(): Boolean {
    if (this == null) return false
    return master.isDisplayable()
}

/**
 * A batch counts as displayable only when its page image and every candidate preview are
 * displayable; an empty candidate list passes, because all on an empty list is true.
 */
fun ScanAlbumPageBatch?.isDisplayable(): Boolean {
    if (this == null) return false
    if (!pageImage.isDisplayable()) return false
    if (!candidates.all { it.previewImage.isDisplayable() }) return false
    return true
}

/** 流程状态中是否存在已回收或无效的 bitmap。 */
fun DigitizationFlowState.hasRecycledBitmaps(): Boolean {
    // Each field is null-checked first because isDisplayable returns false for null, which would
    // otherwise report an absent field as recycled.
    if (editorSource != null && !editorSource.isDisplayable()) return true
    if (editorPageSource != null && !editorPageSource.isDisplayable()) return true
    if (artifact != null && !artifact.isDisplayable()) return true
    if (albumPageBatch != null && !albumPageBatch.isDisplayable()) return true
    if (batchArtifacts.any { !it.isDisplayable() }) return true
    if (pendingBatchCandidates.any { !it.previewImage.isDisplayable() }) return true
    return false
}

/** 彻底回收流程中持有的所有 bitmap。 */
fun DigitizationFlowState.recycleAllBitmaps() {
    recycleEditorBitmaps()
    safeRecycle(artifact?.master)
    safeRecycle(albumPageBatch?.pageImage)
    albumPageBatch?.candidates?.forEach { safeRecycle(it.previewImage) }
    batchArtifacts.forEach { safeRecycle(it.master) }
    pendingBatchCandidates.forEach { safeRecycle(it.previewImage) }
}

fun DigitizationFlowState.recycleEditorBitmaps() {
    safeRecycle(editorSource)
    safeRecycle(editorPageSource)
}

private fun safeRecycle(bitmap: Bitmap?) {
    // Skipping bitmaps that are already recycled lets one bitmap sit in several fields without
    // being recycled twice; a failing recycle is logged and not rethrown.
    if (bitmap == null || bitmap.isRecycled) return
    runCatching { bitmap.recycle() }.onFailure { Log.w(TAG, "bitmap recycle failed", it) }
}

private const val TAG = "ScanPipeline"
