/*
 * Decides, before photos go to vision analysis, whether a consent preview is needed and which refs
 * to upload. Both public methods use one helper, which keeps the pending refs that lack a local
 * cache entry for their modification date and bucket.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.SocialCaptionCreditCalculator
import com.sysatra.feature.socialpublish.domain.VisionRepresentativePhotoSpec
import javax.inject.Inject
import javax.inject.Singleton

/**
 * VL 上传前的同意预览门控：未授权时，待上传 ref 的本地 VL 缓存全部命中才跳过预览；否则弹出。
 */
@Singleton
class VisionUploadGate @Inject constructor(
    private val photoVisionPerRefCacheStore: PhotoVisionPerRefCacheStore,
) {
    fun needsConsentPreview(
        pendingVLRefs: Set<String>,
        orderedRefs: List<String>,
        assetModificationDatesByRef: Map<String, Long>,
        cacheBucket: String,
        consentGranted: Boolean,
    ): Boolean {
        // Granted consent or an empty ordered list skips the preview, even when pending refs have
        // no cache.
        if (consentGranted || orderedRefs.isEmpty()) return false
        return pendingUploadRefs(pendingVLRefs, orderedRefs, assetModificationDatesByRef, cacheBucket).isNotEmpty()
    }

    /**
     * Passes the uncached pending refs to VisionRepresentativePhotoSpec together with orderedRefs
     * to pick the upload set. Consent is not checked in this method.
     */
    fun representativeRefsForUpload(
        pendingVLRefs: Set<String>,
        orderedRefs: List<String>,
        assetModificationDatesByRef: Map<String, Long>,
        cacheBucket: String,
    ): List<String> = VisionRepresentativePhotoSpec.vlRefsForUpload(
        pendingUploadRefs(pendingVLRefs, orderedRefs, assetModificationDatesByRef, cacheBucket).toList(),
        orderedRefs,
    )

    private fun pendingUploadRefs(
        pendingVLRefs: Set<String>,
        orderedRefs: List<String>,
        assetModificationDatesByRef: Map<String, Long>,
        cacheBucket: String,
    ): Set<String> {
        // A ref missing from orderedRefs gets no entry here, so its cache lookup uses modification
        // date 0, just as a ref with no known date does.
        val mods = orderedRefs.associateWith { assetModificationDatesByRef[it] ?: 0L }
        return SocialCaptionCreditCalculator.pendingUploadRefs(pendingVLRefs) { ref ->
            photoVisionPerRefCacheStore.hasCache(ref, mods[ref] ?: 0L, cacheBucket)
        }
    }
}
