/*
 * Result of a photo pick: the refs kept, in order, and the refs dropped.
 */
package com.sysatra.feature.socialpublish.memoir.domain

internal data class MemoirDraftPhotoPickApplication(
    val orderedRefs: List<String>,
    val removedRefs: List<String>,
)
