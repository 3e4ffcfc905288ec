package com.sysatra.feature.wishlist

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.WishlistPhotoLinkEntity
import com.sysatra.feature.timeline.MediaStoreRepository
import com.sysatra.feature.timeline.TimelinePhoto
import com.sysatra.feature.timeline.TimelineRepository
import com.sysatra.feature.wishlist.domain.WishlistBoundPlace
import com.sysatra.feature.wishlist.domain.WishlistBoundPlaceLink
import com.sysatra.feature.wishlist.domain.WishlistCoverPhoto
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckEffect
import com.sysatra.feature.wishlist.domain.WishlistPhotoSignals
import com.sysatra.feature.wishlist.domain.wishlistCoverIsImage
import com.sysatra.feature.wishlist.domain.wishlistPlaceCoverAssetIds
import com.sysatra.feature.wishlist.domain.wishlistRecentBoundPlaces
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Viewer photo for a wishlist still; null when the still id is not a numeric media id.
 */
fun wishlistStillViewerPhoto(still: WishlistGpsStill): TimelinePhoto? {
    // A still id of "42" maps to media id 42L.
    val mediaId = still.id.toLongOrNull() ?: return null
    return TimelinePhoto(
        id = mediaId,
        uri = still.uri,
        dateTakenMillis = still.takenAtMillis,
        displayName = null,
        width = 0,
        height = 0,
        isVideo = still.isVideo,
        durationMs = still.durationMs,
        latitude = still.latitude,
        longitude = still.longitude,
    )
}

/**
 * Capture times of bound local assets per wishlist poi key.
 * Only links resolving to a visible asset with a known capture date are kept; a zero
 * or missing capture time becomes null.
 */
fun wishlistHotelBoundCaptureTimes(
    links: List<WishlistPhotoLinkEntity>,
    assets: List<LocalAssetGridProjection>,
    captureDatesByID: Map<Long, Long?>,
): Map<String, List<Long?>> {
    // containsKey keeps an asset whose mapped date is null, and hidden or blank-uri assets are
    // dropped.
    val byID = assets
        .filter { it.userHiddenAtMillis == null && it.uri.isNotBlank() && captureDatesByID.containsKey(it.mediaId) }
        .associateBy { it.mediaId }
    // Links to dropped assets vanish, so a poi key with no surviving links gets no entry. Dates
    // [0, 5000] become [null, 5000].
    return links
        .filter { byID.containsKey(it.mediaId) }
        .groupBy { it.poiKey }
        .mapValues { (_, group) ->
            group.map { link -> captureDatesByID[link.mediaId]?.takeIf { it != 0L } }
        }
}

/**
 * Links wishlist places to library photos. [revision] ticks after writes so
 * screens can recompute [WishlistPhotoSignals] and covers.
 */
@Singleton
class WishlistPhotoLinks @Inject constructor(
  private val database: SysaTraDatabase,
  private val timeline: TimelineRepository,
  private val bindAuthority: WishlistPhotoBindAuthority,
  private val mediaStore: MediaStoreRepository,
) {
  /**
   * Counts writes; update applies the increment atomically, so concurrent bumps are not lost.
   */
  private val _revision = MutableStateFlow(0)
  val revision: StateFlow<Int> = _revision.asStateFlow()

  suspend fun signals(stills: List<WishlistGpsStill>): WishlistPhotoSignals = try {
    val dao = database.wishlistPhotoLinkDao()
    WishlistPhotoSignals.of(
      links = dao.allLinks().map { it.poiKey to it.mediaId.toString() },
      rejects = dao.allRejects().map { it.poiKey to it.mediaId.toString() },
      visibleStillIds = stills.mapTo(HashSet()) { it.id },
    )
  } catch (_: Throwable) {
    // Any failure while loading links or rejects yields empty signals rather than an error.
    WishlistPhotoSignals.Empty
  }

  suspend fun hotelCaptureTimes(poiKeys: Set<String>): Map<String, List<Long>> {
    if (poiKeys.isEmpty()) return emptyMap()
    val dao = database.wishlistPhotoLinkDao()
    val boundLinks = dao.allLinks().filter { it.poiKey in poiKeys }
    if (boundLinks.isEmpty()) return emptyMap()

    val assets = boundLinks
      .map { it.mediaId }
      .distinct()
      .chunked(900)
      .flatMap { chunk -> database.localAssetDao().getGridProjectionByMediaIds(chunk) }
    val uris =
      assets
        .filter { it.userHiddenAtMillis == null }
        .map { it.uri }

    return mediaStore.loadCaptureDatesForUris(uris)
      .let { timesByUri -> wishlistHotelBoundCaptureTimes(boundLinks, assets, timesByUri) }
      .mapValues { (_, times) -> times.filterNotNull() }
  }

  /**
   * Applies [effect] to the link store and bumps [revision] unless the effect
   * is None. Returns the media ids hidden or unhidden, as strings.
   */
  suspend fun persist(
    poiKey: String,
    displayName: String,
    effect: WishlistPhotoDeckEffect,
    undoing: Boolean = false,
    restoreIds: Set<String> = emptySet(),
  ): Set<String> {
    val dao = database.wishlistPhotoLinkDao()
    val now = System.currentTimeMillis()
    val needsPoi = effect is WishlistPhotoDeckEffect.Bind ||
      effect is WishlistPhotoDeckEffect.Unbind ||
      effect is WishlistPhotoDeckEffect.Reject ||
      effect is WishlistPhotoDeckEffect.Unreject
    // Link effects need a place and throw IllegalStateException on a blank key; Hide, Unhide,
    // Delete and None do not.
    check(!needsPoi || poiKey.isNotBlank()) { "place has no poi id" }
    var hiddenIds: Set<String> = emptySet()

    when (effect) {
      is WishlistPhotoDeckEffect.Bind ->
        dao.bind(poiKey, displayName, persistIds(effect.id), now)

      is WishlistPhotoDeckEffect.Unbind ->
        if (undoing) {
          // When undoing, the link is removed outright, with no reject recorded and no note to the
          // bind authority.
          dao.deleteLinks(poiKey, persistIds(effect.id))
        } else {
          // Only an existing link for this place is noted with the bind authority.
          val realLink = dao.allLinks().any {
            it.poiKey == poiKey && it.mediaId.toString() == effect.id
          }
          // The link check runs before reject so it sees the links as they stood before this
          // write; the bind authority is noted only when this photo really was linked to this
          // place.
          dao.reject(poiKey, persistIds(effect.id), now)
          if (realLink) bindAuthority.note(poiKey)
        }

      is WishlistPhotoDeckEffect.Reject ->
        dao.reject(poiKey, persistIds(effect.id), now)

      is WishlistPhotoDeckEffect.Unreject ->
        dao.deleteRejects(poiKey, persistIds(effect.id))

      is WishlistPhotoDeckEffect.Hide -> {
        val mediaIds = persistIds(effect.id)
        // Only the ids that markHiddenBatch returns are reported back as hidden.
        hiddenIds = timeline.markHiddenBatch(mediaIds).mapTo(HashSet()) { it.toString() }
      }

      is WishlistPhotoDeckEffect.Unhide -> {
        // A non-empty restoreIds set replaces effect.id. Ids that are not numeric are dropped, and
        // the returned set is the requested ids, not a result reported by unhideBatch.
        val burst = restoreIds
          .ifEmpty { setOf(effect.id) }
          .mapNotNullTo(mutableListOf()) { it.toLongOrNull() }
        timeline.unhideBatch(burst)
        hiddenIds = burst.mapTo(HashSet()) { it.toString() }
      }

      is WishlistPhotoDeckEffect.Delete, WishlistPhotoDeckEffect.None -> Unit
    }
    // Delete changes nothing here but still bumps revision.
    if (effect != WishlistPhotoDeckEffect.None) {
      _revision.update { it + 1 }
    }
    return hiddenIds
  }

  /**
   * A non-numeric id gives an empty list, so the dao call receives no ids.
   */
  private fun persistIds(id: String): List<Long> = listOfNotNull(id.toLongOrNull())

  /** Purges the given deleted assets from the timeline and bumps [revision]. */
  suspend fun purgeDeleted(mediaIds: List<Long>) {
    if (mediaIds.isEmpty()) return
    timeline.purgeDeletedAssets(mediaIds)
    _revision.update { it + 1 }
  }

  suspend fun setSceneCover(mediaId: Long): Boolean = timeline.setBurstRepresentative(mediaId)

  suspend fun detachFromScene(mediaId: Long): Long? = timeline.detachFromScene(mediaId)

  /** Rejects every link to [mediaIds], per place, and notes each affected place. */
  suspend fun unbindWherever(mediaIds: List<Long>) {
    if (mediaIds.isEmpty()) return
    val dao = database.wishlistPhotoLinkDao()
    val ids = mediaIds.toSet()
    val stranded = dao.allLinks().filter { it.mediaId in ids }
    if (stranded.isEmpty()) return
    val now = System.currentTimeMillis()
    // One reject call per place. Links (A,1), (A,2), (B,1) for ids {1,2} give reject(A,[1,2]) and
    // reject(B,[1]).
    stranded.groupBy { it.poiKey }.forEach { (poiKey, links) ->
      dao.reject(poiKey, links.map { it.mediaId }, now)
      bindAuthority.note(poiKey)
    }
    _revision.update { it + 1 }
  }

  /**
   * Binds each (poiKey, displayName, mediaIds) group; groups with a blank key
   * or no numeric ids are skipped.
   */
  suspend fun bindAuto(groups: List<Triple<String, String, List<String>>>) {
    if (groups.isEmpty()) return
    val dao = database.wishlistPhotoLinkDao()
    val now = System.currentTimeMillis()
    var bound = false
    for ((poiKey, displayName, mediaIds) in groups) {
      val ids = mediaIds.mapNotNull { it.toLongOrNull() }
      if (poiKey.isBlank() || ids.isEmpty()) continue
      dao.bind(poiKey, displayName, ids, now)
      bound = true
    }
    // Revision moves only when at least one group was bound, so a list of all-skipped groups
    // leaves it unchanged.
    if (bound) {
      _revision.update { it + 1 }
    }
  }

  /**
   * Returns the stills' own photos first and, second, those photos merged with
   * every member of their burst groups, without duplicates.
   */
  suspend fun viewerPhotos(
    stills: List<WishlistGpsStill>,
  ): Pair<List<TimelinePhoto>, List<TimelinePhoto>> {
    val primary = stills.mapNotNull { wishlistStillViewerPhoto(it) }
    if (primary.isEmpty()) return emptyList<TimelinePhoto>() to emptyList()
    val localDao = database.localAssetDao()

    val rowsById = localDao.getByMediaIds(primary.map { it.id }).associateBy { it.mediaId }
    // Every member of each burst group the place rows belong to.
    val siblingsById = rowsById.values
      .mapNotNull { it.burstGroupId }
      .filter { it.isNotBlank() }
      .toSet()
      .flatMap { localDao.getByBurstGroupId(it) }
      .associateBy { it.mediaId }

    val fromPlaces = primary.map { photo ->
      viewerPhotosEnrich(siblingsById, photo, rowsById[photo.id])
    }
    val fromGroups = siblingsById.values.map { local ->
      viewerPhotosEnrich(
        siblingsById,
        TimelinePhoto(
          local.mediaId,
          local.uri,
          local.dateTakenMillis,
          null,
          local.width,
          local.height,
          isVideo = local.durationMs > 0L,
          durationMs = local.durationMs,
        ),
        local,
      )
    }
    val merged = fromPlaces + fromGroups
    // fromPlaces comes first, so distinctBy keeps the place's own enriched entry over the copy
    // built from its burst group.
    val pool = merged.distinctBy { it.id }
    return fromPlaces to pool
  }

  /**
   * Overlays the local row's size, burst, duplicate, live, location and hidden
   * fields onto [row]; [siblingsById] sizes the burst group.
   */
  private fun viewerPhotosEnrich(
    siblingsById: Map<Long, LocalAssetEntity>,
    row: TimelinePhoto,
    local: LocalAssetEntity?,
  ): TimelinePhoto {
    if (local == null) return row
    val burstGroupId = local.burstGroupId?.takeIf { it.isNotBlank() }
    return row.copy(
      width = local.width.takeIf { it > 0 } ?: row.width,
      height = local.height.takeIf { it > 0 } ?: row.height,
      burstGroupId = local.burstGroupId,
      // A group of one does not count as a burst.
      burstCountInGroup = burstGroupId
        ?.let { id -> siblingsById.values.count { it.burstGroupId == id } }
        ?.takeIf { it >= 2 },
      isBurstRepresentative = local.burstRepresentative,
      duplicateGroupId = local.duplicateGroupId,
      isLivePhoto = local.isLivePhoto,
      latitude = local.latitude ?: row.latitude,
      longitude = local.longitude ?: row.longitude,
      userHiddenAtMillis = local.userHiddenAtMillis,
    )
  }

  /**
   * Maps each place id to the uri of the most recently linked image of its
   * poi key. Empty on failure.
   */
  suspend fun routePhotoUris(placeIdToPoiId: Map<String, String>): Map<String, String> = try {
    val dao = database.wishlistPhotoLinkDao()
    val links = dao.allLinks()
    if (links.isEmpty()) {
      emptyMap()
    } else {
      val assetsById = database.localAssetDao()
        .getByMediaIds(links.map { it.mediaId }.distinct())
        .filter { it.uri.isNotBlank() && wishlistCoverIsImage(it.contentKindRaw, it.durationMs, it.isLivePhoto) }
        .associateBy { it.mediaId }
      val groups = links.groupBy { it.poiKey }
      placeIdToPoiId.mapNotNull { (placeId, poiKey) ->
        val member = groups[poiKey].orEmpty()
          .filter { it.mediaId in assetsById }
          .maxByOrNull { it.createdAtMillis }
        assetsById[member?.mediaId]?.let { row -> placeId to row.uri }
      }.toMap()
    }
  } catch (_: Throwable) {
    emptyMap()
  }

  /** Places that have linked photos, as ordered by [wishlistRecentBoundPlaces]. Empty on failure. */
  suspend fun boundPlaces(): List<WishlistBoundPlace> = try {
    wishlistRecentBoundPlaces(
      database.wishlistPhotoLinkDao().allLinks().map {
        WishlistBoundPlaceLink(it.poiKey, it.poiDisplayName, it.createdAtMillis)
      },
    )
  } catch (_: Throwable) {
    emptyList()
  }

  /** Cover photos for [poiKeys], drawn from their linked images. */
  suspend fun placeCoverPhotos(poiKeys: List<String>): List<WishlistCoverPhoto> {
    val links = database.wishlistPhotoLinkDao().allLinks()
    if (links.isEmpty()) return emptyList()
    val assetsByMediaId = database.localAssetDao()
      .getByMediaIds(links.map { it.mediaId }.distinct())
      .filter { it.uri.isNotBlank() && wishlistCoverIsImage(it.contentKindRaw, it.durationMs, it.isLivePhoto) }
      .associateBy { it.mediaId.toString() }
    val coversByPoi = wishlistPlaceCoverAssetIds(
      poiKeysInOrder = poiKeys,
      links = links.map { it.poiKey to it.mediaId.toString() },
      imageIds = assetsByMediaId.keys,
    )
    // Cover ids with no matching image row are dropped.
    return coversByPoi.mapNotNull { id -> assetsByMediaId[id]?.let { WishlistCoverPhoto(id, it.uri) } }
  }

  /** Every image the album-add picker offers, as cover candidates. */
  suspend fun libraryCoverPhotos(): List<WishlistCoverPhoto> =
    database.localAssetDao().getAlbumAddPickerGridProjections().mapNotNull { asset ->
      WishlistCoverPhoto(asset.mediaId.toString(), asset.uri)
        .takeIf {
          asset.uri.isNotBlank() &&
            wishlistCoverIsImage(asset.contentKindRaw, asset.durationMs, asset.isLivePhoto)
        }
    }

  suspend fun reconcileDeleted(mediaIds: List<Long>): List<Long> {
    // If the lookup fails, nothing is purged and an empty list is returned, since purgeDeleted
    // returns early on an empty list.
    val deleted = runCatching {
      timeline.filterMissingFromMediaStore(mediaIds)
    }.getOrDefault(emptyList())
    purgeDeleted(deleted)
    return deleted
  }
}
