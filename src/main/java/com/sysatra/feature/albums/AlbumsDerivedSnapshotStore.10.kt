package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.model.AlbumDto
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumsDerivedSnapshotStore @Inject constructor(
  private val localMetaStore: AlbumLocalMetaStore,
  private val database: SysaTraDatabase,
) {
  private var cachedAlbums: List<AlbumDto> = emptyList()
  private var groupCountByAlbumId: Map<String, Int> = emptyMap()
  private val detailAuthoritativeVisibleCountAlbumIds: MutableSet<String> = mutableSetOf()

  /**
   * Loads projected local assets for every mediaId referenced across all album member
   * lists, keyed by mediaId. Member ids that are not numeric are skipped.
   */
  private suspend fun loadAssetsForMembers(
    memberIdsByAlbumId: Map<String, List<String>>,
  ): Map<Long, LocalAssetGridProjection> {
    val parsedIds = memberIdsByAlbumId.values
      .asSequence()
      .flatten()
      .mapNotNull { it.toLongOrNull() }
      .distinct()
      .toList()
    // Skips the query when no member id parses, returning an empty map.
    if (parsedIds.isEmpty()) {
      return emptyMap()
    }
    val projections = database.localAssetDao().getGridProjectionByMediaIdsSafe(parsedIds)
    // If several rows share a mediaId, associateBy keeps the last one.
    return projections.associateBy { it.mediaId }
  }

  /**
   * Merges invited-contributor group counts for albums whose visible count is not
   * owned by the album detail screen.
   */
  private fun seedInvitedContributorGroupCounts(albums: List<AlbumDto>) {
    val merged = AlbumsDerivedCompute.mergeInvitedContributorGroupCounts(
      previous = groupCountByAlbumId,
      incoming = albums.filter { it.id !in detailAuthoritativeVisibleCountAlbumIds },
    )
    // Reference check: the field is reassigned only when the merge returns a different map
    // instance.
    if (merged !== groupCountByAlbumId) {
      groupCountByAlbumId = merged
    }
  }

  // Keeps the cached photo and unprinted counts for albums whose count comes from the detail screen.
  private fun albumsByPreservingDetailPhotoCounts(incoming: List<AlbumDto>): List<AlbumDto> {
    if (detailAuthoritativeVisibleCountAlbumIds.isEmpty() || cachedAlbums.isEmpty()) {
      return incoming
    }
    val cachedById = cachedAlbums.associateBy { it.id }
    return incoming.map { album ->
      if (album.id !in detailAuthoritativeVisibleCountAlbumIds) {
        return@map album
      }
      val cached = cachedById[album.id]
      // With no cached album or an unchanged count, the incoming album is kept. Otherwise the
      // photo and unprinted counts are both taken from the cache.
      if (cached == null || cached.photoCount == album.photoCount) {
        return@map album
      }
      album.copy(
        photoCount = cached.photoCount,
        unprintedCount = cached.unprintedCount,
      )
    }
  }

  private suspend fun seedFoldedGroupCountsFromPersistedMeta(albums: List<AlbumDto>) {
    val foldedCounts = localMetaStore.foldedGroupCountsByAlbumId(
      albums.map { it.id },
    )
    // With nothing persisted, the current group counts stay as they are.
    if (foldedCounts.isEmpty()) return
    val merged = AlbumsDerivedCompute.seedPersistedFoldedCounts(
      previous = groupCountByAlbumId,
      persistedFoldedByAlbumId = foldedCounts,
      album = albums,
    )
    if (merged !== groupCountByAlbumId) {
      groupCountByAlbumId = merged
    }
  }

}
