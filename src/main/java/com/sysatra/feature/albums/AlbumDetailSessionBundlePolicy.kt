/*
 * Pure decision rules for album-detail loading. They decide when a restored session bundle lets
 * hydration be skipped or reduced to records only, when a resident bucket may be restored, and
 * when the grid shows loading or an empty placeholder. Skip decisions rest on
 * shouldUseRecordsOnlyHydrate, which compares signatures like those from membershipFingerprint.
 * The trusted-bucket variant passes the bucket signature as both sides, so only the non-zero check
 * and the flags remain.
 */
package com.sysatra.feature.albums

internal object AlbumDetailSessionBundlePolicy {
    /**
     * A full skip is the records-only condition plus no pending deferred network sync. A needed
     * deferred sync makes this false even when the signatures match.
     */
    fun shouldSkipHydrateEntirely(
        isSessionBundleRestoreActive: Boolean,
        bucketMembershipHydrateSignature: Int,
        currentMembershipHydrateSignature: Int,
        hasAuthoritativeVisibleGrid: Boolean,
        hasLoadedAlbum: Boolean,
        needsDeferredNetworkSync: Boolean
    ): Boolean = shouldUseRecordsOnlyHydrate(
        isSessionBundleRestoreActive = isSessionBundleRestoreActive,
        bucketMembershipHydrateSignature = bucketMembershipHydrateSignature,
        currentMembershipHydrateSignature = currentMembershipHydrateSignature,
        hasAuthoritativeVisibleGrid = hasAuthoritativeVisibleGrid,
        hasLoadedAlbum = hasLoadedAlbum
    ) && !needsDeferredNetworkSync

    /**
     * Returns true when a trusted resident bucket hit has confirmed membership parity.
     */
    fun shouldSkipHydrateEntirelyAfterTrustedResidentBucketHit(
        bucketMembershipHydrateSignature: Int,
        hasAuthoritativeVisibleGrid: Boolean,
        hasLoadedAlbum: Boolean,
        needsDeferredNetworkSync: Boolean
    ): Boolean = shouldSkipHydrateEntirely(
        isSessionBundleRestoreActive = true,
        bucketMembershipHydrateSignature = bucketMembershipHydrateSignature,
        currentMembershipHydrateSignature = bucketMembershipHydrateSignature,
        hasAuthoritativeVisibleGrid = hasAuthoritativeVisibleGrid,
        hasLoadedAlbum = hasLoadedAlbum,
        needsDeferredNetworkSync = needsDeferredNetworkSync
    )

    /**
     * Cheap fingerprint for bundle seeds and resident bucket hydrate compatibility.
     * Order-insensitive for set-like inputs (fingerprints, assets, selected people); blank ids
     * are ignored. The raw sort order is mixed in last.
     */
    fun membershipFingerprint(
        seedFingerprintIds: Collection<String>,
        seedLocalAssetIds: Collection<String>,
        selectedPersonClusters: Collection<String> = emptyList(),
        selectedPersonServerIds: Collection<String> = emptyList(),
        removedAssetIds: Collection<String> = emptyList(),
        sortOrderRaw: String
    ): Int {
        // The groups are mixed in a fixed order, so moving the same id from seedFingerprintIds to
        // seedLocalAssetIds changes the result.
        var result = 1
        result = mixSorted(result, seedFingerprintIds)
        result = mixSorted(result, seedLocalAssetIds)
        result = mixSorted(result, selectedPersonClusters)
        result = mixSorted(result, selectedPersonServerIds)
        result = mixSorted(result, removedAssetIds)
        // Int multiplication wraps on overflow, so the result can be any Int, including 0, which
        // shouldUseRecordsOnlyHydrate never treats as a match.
        result = result * 31 + sortOrderRaw.hashCode()
        return result
    }

    private fun mixSorted(seed: Int, values: Collection<String>): Int {
        // Blank strings are dropped and the sorted set removes duplicates, so ["b", "a", "a", " "]
        // mixes the same as ["a", "b"].
        val sorted = values
            .filter { it.isNotBlank() }
            .toSortedSet()
        // The size is mixed in before the values, so even an empty collection changes the result:
        // seed 1 with no values gives 31.
        var result = seed * 31 + sorted.size
        for (value in sorted) {
            result = result * 31 + value.hashCode()
        }
        return result
    }

    fun isContentLoading(
        needsServerSync: Boolean,
        serverReloadCompleted: Boolean,
        albumPhotoCount: Int,
        hasDisplayablePhotos: Boolean,
        hasLocalMembers: Boolean,
        hasLoadedAlbum: Boolean,
        isHydrated: Boolean
    ): Boolean {
        // A pending server sync that has not finished reloading counts as loading, whatever the
        // counts or cached photos.
        if (needsServerSync && !serverReloadCompleted) {
            return true
        }
        // With a zero or negative albumPhotoCount, nothing is expected, so this never reports
        // loading.
        if (albumPhotoCount <= 0) return false
        if (hasDisplayablePhotos || hasLocalMembers) return false
        // Photos are expected but none are displayable or local, so loading lasts until the album
        // is both loaded and hydrated.
        return !hasLoadedAlbum || !isHydrated
    }

    /**
     * Every condition must hold, so a bucket with no photos, stale data or a different sort order
     * is never restored.
     */
    fun shouldRestoreResidentBucket(
        hasBucket: Boolean,
        accountMatches: Boolean,
        isStale: Boolean,
        isAuthoritativeGridReady: Boolean,
        photosEmpty: Boolean,
        sortOrderMatches: Boolean
    ): Boolean = hasBucket &&
        accountMatches &&
        !isStale &&
        isAuthoritativeGridReady &&
        !photosEmpty &&
        sortOrderMatches

    fun shouldShowEmptyAlbumPlaceholder(
        gridIsEmpty: Boolean,
        isContentLoading: Boolean
    ): Boolean = gridIsEmpty && !isContentLoading

    /**
     * True when a session bundle restore is active, the visible grid is authoritative, the album
     * is loaded and the bucket's non-zero membership signature matches the current one.
     */
    fun shouldUseRecordsOnlyHydrate(
        isSessionBundleRestoreActive: Boolean,
        bucketMembershipHydrateSignature: Int,
        currentMembershipHydrateSignature: Int,
        hasAuthoritativeVisibleGrid: Boolean,
        hasLoadedAlbum: Boolean
    ): Boolean =
        isSessionBundleRestoreActive &&
            hasAuthoritativeVisibleGrid &&
            hasLoadedAlbum &&
            bucketMembershipHydrateSignature != 0 &&
            bucketMembershipHydrateSignature == currentMembershipHydrateSignature
}
