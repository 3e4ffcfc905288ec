package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumMembershipLocalRow

/**
 * Resolves the local asset id for a request photo: first via own-upload fingerprints, then via
 * album membership rows, then via a unique match among the local ids known for a fingerprint.
 */
object OriginalRequestLocalAssetResolve {
    fun localAssetId(
        photoId: String,
        lookupIds: List<String>,
        membershipRows: List<AlbumMembershipLocalRow>,
        ownUploadFingerprints: Map<String, String>,
        localIdsByFingerprint: Map<String, List<String>>,
    ): String? {
        // With a blank photoId and no non-blank lookup ids, there is nothing to match on.
        if (photoId.isBlank() && lookupIds.none { it.isNotBlank() }) {
            return null
        }
        val lookupSet = lookupIds.filter { it.isNotBlank() }.toSet()
        // The keys are returned as local ids and the values are matched as fingerprints. When
        // several entries share a fingerprint, the first one wins.
        ownUploadFingerprints.entries.firstOrNull { it.value == photoId }?.key?.takeIf { it.isNotBlank() }?.let {
            return it
        }
        ownUploadFingerprints.entries.firstOrNull { it.value in lookupSet }?.key?.takeIf { it.isNotBlank() }?.let {
            return it
        }

        // This is empty when no row has a local id, and pickUnique then accepts any single
        // non-blank candidate.
        val albumLocalIds = membershipRows.map { it.localAssetId }.filter { it.isNotBlank() }.toSet()

        // A candidate only counts when it is the single non-blank one (restricted to album ids, if any).
        fun pickUnique(candidates: List<String>): String? {
            val qualified =
                if (albumLocalIds.isEmpty()) {
                    candidates.filter { it.isNotBlank() }
                } else {
                    candidates.filter { it.isNotBlank() && it in albumLocalIds }
                }
            return qualified.singleOrNull()
        }

        membershipRows.firstOrNull { it.fingerprintId == photoId }?.localAssetId?.takeIf { it.isNotBlank() }?.let {
            return it
        }
        membershipRows.firstOrNull { it.fingerprintId in lookupSet }?.localAssetId?.takeIf { it.isNotBlank() }?.let {
            return it
        }

        // For candidates [a, b] and album ids {b}, the result is b. With no album ids the result
        // is null, because the match is ambiguous.
        pickUnique(localIdsByFingerprint[photoId].orEmpty())?.let { return it }
        for (fp in lookupIds) {
            // photoId was already tried just above.
            if (fp == photoId) continue
            pickUnique(localIdsByFingerprint[fp].orEmpty())?.let { return it }
        }
        return null
    }
}
