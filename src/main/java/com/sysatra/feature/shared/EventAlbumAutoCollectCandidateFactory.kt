package com.sysatra.feature.shared

/**
 * Turns indexed assets into the candidate records that [EventAlbumAutoCollectScanner] judges.
 */
object EventAlbumAutoCollectCandidateFactory {

    /** What the coordinator reads from one indexed asset. */
    data class IndexedAssetInput(
        val localId: String,
        val dateTakenMillis: Long?,
        val mediaKind: String?,
        val isScreenCapture: Boolean,
        val faceCount: Int,
        val matchingPersonCount: Int = 0,
        val serverSyncId: String? = null,
    )

    /**
     * One record per input, in input order. The index input carries no per-face identity, so no
     * face is counted as "me"; with [skipOnlyMe] off the count is not needed at all.
     */
    fun makeCandidates(
        inputs: List<IndexedAssetInput>,
        skipOnlyMe: Boolean,
        matchingPersonCount: (IndexedAssetInput) -> Int,
    ): List<EventAlbumAutoCollectCandidateRecord> = inputs.map { input ->
        EventAlbumAutoCollectCandidateRecord(
            localAssetId = input.localId,
            takenAtEpochMs = input.dateTakenMillis,
            contentKindRaw = input.mediaKind,
            isScreenshot = input.isScreenCapture,
            faceCount = if (skipOnlyMe) input.faceCount else 0,
            meFaceCount = 0,
            fingerprintId = input.serverSyncId,
            matchingPersonCount = matchingPersonCount(input),
        )
    }
}
