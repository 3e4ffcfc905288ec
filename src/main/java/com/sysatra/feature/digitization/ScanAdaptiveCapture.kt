/*
 * Drives adaptive multi-frame capture on a fusion session. The first accepted frame becomes the
 * anchor, and later frames are fused into it or rejected. After each frame the caller reports the
 * frame count, the rejections, the attempt count and the elapsed time to shouldStop, which decides
 * whether capture ends. The limits come from ScanAdaptiveCapturePolicy.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap

/**
 * 首張落定後，後續每幀的攝入與停機判定。
 *
 * - hasAnchor==false 時，把首張捕獲幀交給 [ingest]；它作為錨點。
 * - hasAnchor==true 時，後續幀作為輔助幀交給 [ingest] 融合。
 */
object ScanAdaptiveCapture {

    /** 攝入一幀；返回結果供調用方更新 UI 計數/狀態。 */
    fun ingest(
        bitmap: Bitmap,
        session: ScanGlareFusionService.IncrementalSession,
        hasAnchor: Boolean
    ): ScanAdaptiveIngestResult {
        // hasAnchor picks the session call. A failed first frame gives FAILED, and the caller can
        // retry with hasAnchor still false.
        return if (!hasAnchor) {
            if (session.ingestFirstFrame(bitmap)) {
                ScanAdaptiveIngestResult.ANCHOR_SET
            } else {
                ScanAdaptiveIngestResult.FAILED
            }
        } else {
            if (session.ingestAuxiliaryFrame(bitmap)) {
                ScanAdaptiveIngestResult.AUXILIARY_FUSED
            } else {
                ScanAdaptiveIngestResult.AUXILIARY_REJECTED
            }
        }
    }

    /**
     * Returns false until an anchor exists. With 2 or more frames it returns true at once, before
     * the minimum duration is checked.
     */
    fun shouldFinishEarly(
        session: ScanGlareFusionService.IncrementalSession,
        hasAnchor: Boolean,
        elapsedMs: Long
    ): Boolean {
        if (!hasAnchor) return false
        if (session.frameCount >= 2) return true
        if (elapsedMs < ScanAdaptiveCapturePolicy.MIN_SCAN_DURATION_MS) return false
        // With one frame and at least one rejected auxiliary, capture ends once 1,800 ms have
        // passed. For example, 2,000 ms, 1 frame and 1 rejection gives true, while 1,000 ms gives
        // false.
        if (session.frameCount == 1 && session.rejectedAuxiliaryCount >= 1) return true
        if (session.frameCount >= 2 && session.rejectedAuxiliaryCount >= 2) return true
        return false
    }

    /** 停機判定：可提前結束、有錨點時達到時間上限，或嘗試次數達到上限。 */
    fun shouldStop(
        session: ScanGlareFusionService.IncrementalSession,
        hasAnchor: Boolean,
        attempts: Int,
        elapsedMs: Long
    ): Boolean {
        if (shouldFinishEarly(session, hasAnchor, elapsedMs)) return true
        // The time cap applies only with an anchor. Without one, only the attempt cap below can
        // stop capture, for example after 10 attempts with no anchor.
        if (hasAnchor && elapsedMs >= ScanAdaptiveCapturePolicy.MAX_SCAN_DURATION_MS) return true
        return attempts >= ScanAdaptiveCapturePolicy.MAX_ATTEMPTS
    }
}
