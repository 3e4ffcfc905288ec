/*
 * Classifies whether the first person appears in a memoir and stores that, along with an optional
 * place, in per-photo caption metadata. resolve picks the value, and both helpers write its
 * wireValue under the self_present key.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.PhotoCaptionFacts

/**
 * 第一人称「我」是否出现在本条回忆录中。
 */
enum class MemoirSelfPresence(
    val wireValue: String,
) {
    /** 包含第一人称自己。 */
    Present("present"),

    /** 不含第一人称,但有其他具名人物。 */
    Absent("absent"),

    /** 两者都没有,无法判断。 */
    Unknown("unknown"),
    ;

    companion object {
        /** metadata 中存放 [wireValue] 的 key。 */
        const val METADATA_KEY = "self_present"

        fun resolve(
            containsSelf: Boolean,
            containsNamedOther: Boolean,
        ): MemoirSelfPresence =
            when {
                // Self takes priority, so self plus named others still gives Present.
                containsSelf -> Present
                containsNamedOther -> Absent
                else -> Unknown
            }
    }
}

/** Sets the `self_present` metadata key on every photo that has an entry in [presenceByRef]. */
fun PhotoBatchCaptionContext.mergingMemoirSelfPresence(
    presenceByRef: Map<String, MemoirSelfPresence>,
): PhotoBatchCaptionContext {
    // An empty map returns this same context without copying.
    if (presenceByRef.isEmpty()) return this
    return copy(
        photos = photos.map { facts ->
            val presence = presenceByRef[facts.assetRef] ?: return@map facts
            facts.copy(
                metadata = (facts.metadata ?: emptyMap()) + ("self_present" to presence.wireValue),
            )
        },
    )
}

fun memoirPhotoMetadata(
    place: String?,
    presence: MemoirSelfPresence?,
): Map<String, String>? = if (place.isNullOrBlank() && presence == null) {
    // Returns null rather than an empty map when there is neither a non-blank place nor a
    // presence.
    null
} else {
    buildMap {
        // A blank place is dropped. For example, a place of "  " with Present yields only
        // self_present=present.
        place?.takeIf { it.isNotBlank() }?.let { put("place", it) }
        presence?.let { put("self_present", it.wireValue) }
    }
}
