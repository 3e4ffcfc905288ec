/*
 * Turns a request into at most MAX thumbnail slots. When any non-blank fingerprint exists, only
 * fingerprint slots are made; otherwise non-blank urls become url-only slots.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestDto

object OriginalRequestThumbSlots {
    const val MAX: Int = 4

    fun of(request: OriginalRequestDto): List<OriginalRequestThumbSlot> {
        // Blank fingerprints are skipped before taking MAX, but each keeps its original index.
        // Example: ids ["", "a"] with urls ["u0", "u1"] give one slot (a, u1).
        val fingerprints = request.photoFingerprintIds()
            .withIndex()
            .filter { it.value.isNotBlank() }
            .take(MAX)
        val urls = request.thumbUrls.filter { it.isNotBlank() }
        return when {
            // URLs pair with fingerprints by their original index in the request. A missing or
            // blank URL leaves remoteUrl null.
            fingerprints.isNotEmpty() -> fingerprints.map { (index, id) ->
                OriginalRequestThumbSlot(
                    fingerprintId = id,
                    remoteUrl = request.thumbUrls.getOrNull(index)?.takeIf { it.isNotBlank() },
                )
            }
            // Here blank urls are already filtered out, so positions do not matter.
            urls.isNotEmpty() -> urls.take(MAX).map { OriginalRequestThumbSlot(remoteUrl = it) }
            else -> emptyList()
        }
    }

    /**
     * Adds the cover as a lone slot only when the request produced no slots and the cover is
     * non-blank.
     */
    fun withCoverFallback(
        slots: List<OriginalRequestThumbSlot>,
        coverUrl: String?,
    ): List<OriginalRequestThumbSlot> {
        if (slots.isNotEmpty()) return slots
        val cover = coverUrl?.takeIf { it.isNotBlank() } ?: return emptyList()
        return listOf(OriginalRequestThumbSlot(remoteUrl = cover))
    }

    /**
     * A blank thumb url falls back to the share image url; when both are blank the result is null.
     */
    fun preferredRemoteUrl(thumbUrl: String?, shareImageUrl: String?): String? =
        thumbUrl?.takeIf { it.isNotBlank() } ?: shareImageUrl?.takeIf { it.isNotBlank() }
}
