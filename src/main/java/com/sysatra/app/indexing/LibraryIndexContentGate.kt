package com.sysatra.app.indexing

/** Whether indexed assets still need content work or a classification preview. */
internal object LibraryIndexContentGate {
    fun needsContentWork(
        isFingerprinted: Boolean,
        needsReclassify: Boolean,
        needsClipNow: Boolean,
    ): Boolean = !isFingerprinted || needsReclassify || needsClipNow

    /**
     * Same as needsContentWork minus needsClipNow, so CLIP-only work shows no preview.
     */
    fun showsClassificationPreview(
        isFingerprinted: Boolean,
        needsReclassify: Boolean,
    ): Boolean = !isFingerprinted || needsReclassify
}
