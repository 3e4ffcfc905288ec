/*
 * Pushes contributor presentation snapshots to the shared albums that hold any of the given local
 * photo ids. The public entry point checks the feature flag, connectivity and stored credentials,
 * then maps the local ids to album ids through the membership store. It builds one job per album
 * whose cached detail snapshot passes the access policies, and fetches the album details in
 * parallel. Each fetched album is then passed in turn to the contributor sync, but only when the
 * read policy allows it and there are local ids to sync.
 */
package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.datastore.AlbumDetailSnapshot
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDetailAccessPolicy
import com.sysatra.core.model.AlbumDetailDto
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.AlbumPresentationReadPolicy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

@Singleton
class SharedAlbumPresentationPush @Inject constructor(
    private val repository: SysaTraRepository,
    private val membershipStore: AlbumMembershipLocalStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val authTokenStore: AuthTokenStore,
    private val networkMonitor: NetworkMonitor,
    private val contributorPresentationSync: AlbumContributorPresentationSync,
) {
    suspend fun pushPresentationForAffectedSharedAlbums(
        groupMemberLocalIds: List<String>,
        excludingAlbumId: String? = null,
        familyId: String? = null,
    ) {
        // Each precondition returns without doing any work and nothing is queued, so a call made
        // while offline or signed out has no effect.
        if (!SceneGroupingFeature.isEnabled()) return
        if (groupMemberLocalIds.isEmpty()) return
        if (!networkMonitor.currentIsOnline()) return
        val accessToken = authTokenStore.getAccessToken()
        if (accessToken.isNullOrBlank()) return
        val currentUserId = authTokenStore.getUserId()
        if (currentUserId.isNullOrBlank()) return

        // The albums of all group members are merged; an excluded album is then dropped, so ids
        // {A, B} excluding B leave only A.
        val albumIds = membershipStore.unionAlbumIdsForLocalIds(groupMemberLocalIds)
            .let { ids -> if (excludingAlbumId != null) ids - excludingAlbumId else ids }
        if (albumIds.isEmpty()) return

        // Albums that fail the qualification or snapshot checks yield null in buildJob and are
        // left out here.
        val jobs = albumIds.mapNotNull { albumId ->
            buildJob(albumId, familyId)
        }
        if (jobs.isEmpty()) return

        Log.i("SharedAlbumPresentationPush", "PresentationPush.Parallel albums=${jobs.size}")
        // coroutineScope waits for every async fetch. fetchRemoteAlbum turns its own failures into
        // null, which filterNotNull discards.
        val fetched = coroutineScope {
            jobs.map { job ->
                async { fetchRemoteAlbum(job) }
            }.awaitAll().filterNotNull()
        }
        // Contributor syncs run one after another, only once every fetch has finished.
        fetched.forEach { album ->
            applyContributorPush(album, currentUserId)
        }
        // For example, albums=2/3 means one of three fetches failed.
        Log.i(
            "SharedAlbumPresentationPush",
            "PresentationPush.Batch albums=${fetched.size}/${jobs.size}",
        )
    }

    /**
     * Returns null when the album does not qualify, has no cached snapshot, or has neither album
     * access nor a usable family id.
     */
    private suspend fun buildJob(albumId: String, familyId: String?): PresentationPushJob? {
        if (!albumQualifiesForPresentationPush(albumId)) return null
        val snapshot = detailSnapshotStore.load(albumId) ?: return null
        val primaryFamilyId = authTokenStore.getFamily()?.id
        val viaAlbumAccess = AlbumDetailAccessPolicy.loadsDetailViaAlbumAccess(
            snapshot.visibility,
            familyId,
            primaryFamilyId,
            snapshot.createdByCurrentUser,
            snapshot.canContribute ?: false,
            snapshot.myRole,
        )
        // The caller's family id wins when non-blank, otherwise the primary family's; familyId ""
        // with primary "f1" gives "f1", and two blank values give null.
        val resolvedFamilyId = familyId.orEmpty().ifBlank {
            primaryFamilyId.orEmpty().takeIf { it.isNotBlank() }
        }
        // Without album access the detail request needs a family id, so the album is skipped.
        if (!viaAlbumAccess && resolvedFamilyId.isNullOrBlank()) return null
        return PresentationPushJob(
            albumId = albumId,
            resolvedFamilyId = resolvedFamilyId.orEmpty(),
            viaAlbumAccess = viaAlbumAccess,
            snapshot = snapshot,
        )
    }

    /**
     * An album with no cached snapshot never qualifies.
     */
    private suspend fun albumQualifiesForPresentationPush(albumId: String): Boolean {
        val snapshot = detailSnapshotStore.load(albumId) ?: return false
        return AlbumDetailAccessPolicy.qualifiesForSharedPresentationPush(
            visibility = snapshot.visibility,
            isOwnedByMe = snapshot.createdByCurrentUser,
            myRole = snapshot.myRole,
        )
    }

    /**
     * An empty resolvedFamilyId means no family id was resolved; fetchRemoteAlbum sends it as
     * null.
     */
    private data class PresentationPushJob(
        val albumId: String,
        val resolvedFamilyId: String,
        val viaAlbumAccess: Boolean,
        val snapshot: AlbumDetailSnapshot,
    )

    private data class FetchedPresentationAlbum(
        val job: PresentationPushJob,
        val detail: AlbumDetailDto,
    )

    /**
     * Any exception from the detail request yields null, so one failing album does not stop the
     * others.
     */
    private suspend fun fetchRemoteAlbum(job: PresentationPushJob): FetchedPresentationAlbum? {
        return runCatching {
            val detail = repository.getAlbumDetail(
                albumId = job.albumId,
                familyId = job.resolvedFamilyId.takeIf { it.isNotBlank() },
                viaAlbumAccess = job.viaAlbumAccess,
                photoVisibility = SharedAlbumPresentationPushPolicy.photoVisibility,
            )
            FetchedPresentationAlbum(job = job, detail = detail)
        }.getOrNull()
    }

    private suspend fun applyContributorPush(album: FetchedPresentationAlbum, currentUserId: String) {
        val job = album.job
        val detail = album.detail
        // Contribution rights come from the freshly fetched detail, not from the cached snapshot
        // used to build the job.
        val canContribute = detail.toAlbumDto().effectiveCanContribute()
        if (
            !AlbumPresentationReadPolicy.shouldAttemptContributorSnapshotSync(
                createdByCurrentUser = detail.isOwnedByMe == true,
                visibility = detail.visibility,
                loadsDetailViaAlbumAccess = job.viaAlbumAccess,
                canContribute = canContribute,
            )
        ) {
            return
        }
        val visibleLocalIds = membershipStore.visibleLocalIds(job.albumId)
        // The user's own uploads count as allowed when they carry a non-blank local asset id, even
        // if the membership store does not list them as visible.
        val ownPhotoLocalIds = detail.photos
            .filter { photo -> photo.uploadedBy == currentUserId }
            .mapNotNull { photo -> photo.localAssetId?.takeIf { it.isNotBlank() } }
        val allowedLocalIds = visibleLocalIds + ownPhotoLocalIds
        // With no local ids there is nothing to compare, so no sync is attempted.
        if (allowedLocalIds.isEmpty()) return
        contributorPresentationSync.syncContributorPresentationSnapshotIfNeeded(
            albumId = job.albumId,
            serverPhotos = detail.photos,
            albumLocalIds = allowedLocalIds,
            currentUserId = currentUserId,
        )
    }
}
