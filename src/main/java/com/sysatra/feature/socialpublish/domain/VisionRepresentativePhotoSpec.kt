package com.sysatra.feature.socialpublish.domain

object VisionRepresentativePhotoSpec {
    /**
     * Pending refs in the order given by [orderedRefs] first, then the remaining
     * pending refs, capped at 18.
     */
    fun vlRefsForUpload(
        pendingUploadRefs: List<String>,
        orderedRefs: List<String>,
    ): List<String> {
        // Ordered refs that are not pending are dropped; duplicates in orderedRefs are kept.
        val vlRefs = orderedRefs.filter { it in pendingUploadRefs }
        // Pending [a,b,c] with ordered [c,x,a] gives [c,a,b].
        return (vlRefs + pendingUploadRefs.filter { it !in vlRefs }).take(18)
    }
}
