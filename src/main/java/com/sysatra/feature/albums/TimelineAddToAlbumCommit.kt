package com.sysatra.feature.albums

/** Rules for adding timeline-selected photos to an album. */
internal object TimelineAddToAlbumCommit {
    enum class OutcomeKind { Added, AllExisting, Unconfirmed, Failed }

    /** Any added photo counts as Added; otherwise all-present, then unconfirmed, else failed. */
    fun classify(added: Int, alreadyInAlbum: Int, unconfirmed: Int, failed: Int): OutcomeKind =
        when {
            added > 0 -> OutcomeKind.Added
            alreadyInAlbum > 0 && unconfirmed == 0 && failed == 0 -> OutcomeKind.AllExisting
            unconfirmed > 0 -> OutcomeKind.Unconfirmed
            else -> OutcomeKind.Failed
        }

    /** Fingerprints of the targets: the target's own, else the synced one; distinct, in order. */
    fun mergedFingerprintIds(
        targets: List<TimelineAddToAlbumTarget>,
        fpByLocalId: Map<String, String>,
    ): List<String> =
        targets.mapNotNull { t ->
            t.fingerprintId?.takeIf { it.isNotBlank() } ?: fpByLocalId[t.mediaId.toString()]?.takeIf { it.isNotBlank() }
        }.distinct()

    /** Local ids (media ids as text) of the targets with no fingerprint from either source. */
    fun localIdsMissingFingerprint(
        targets: List<TimelineAddToAlbumTarget>,
        fpByLocalId: Map<String, String>,
    ): List<String> =
        targets.filter { t ->
            t.fingerprintId.isNullOrBlank() && fpByLocalId[t.mediaId.toString()].isNullOrBlank()
        }.map { it.mediaId.toString() }
}
