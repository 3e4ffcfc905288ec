package com.sysatra.feature.shared

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.clusterMediaLinksForMediaIdsSafe
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.database.getFingerprintIndexByMediaIdsSafe
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.TransferNetworkPolicy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds per-album auto-collect state: the drain queue, preview-pending ids and confirmed-enroll
 * ids. The shown code changes these maps only while holding mutex.
 */
@Singleton
class EventAlbumAutoCollectCoordinator @Inject constructor(
    private val database: SysaTraDatabase,
    private val settingsStore: EventAlbumAutoCollectSettingsStore,
    private val ignoreStore: EventAlbumAutoCollectIgnoreStore,
    private val rejectionStore: AlbumRejectionStore,
    private val networkMonitor: NetworkMonitor,
    private val albumSyncService: dagger.Lazy<AlbumSyncService>,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    private val pending = EventAlbumAutoCollectPendingQueue()
    private val previewPendingByAlbum = mutableMapOf<String, MutableList<String>>()
    private val confirmedEnrollPendingByAlbum = mutableMapOf<String, MutableSet<String>>()

    /**
     * A null or empty set runs a full drain gated by charging and app activity. A non-empty set
     * drains only those ids and skips that gate.
     */
    suspend fun drainNow(specificLocalIds: Set<String>? = null) {
        val charging = isCharging()
        val active = isAppActive()
        val isSpecific = !specificLocalIds.isNullOrEmpty()
        if (!isSpecific && !EventAlbumAutoCollectPolicy.shouldRunNow(charging, active)) {
            if (!pending.isEmpty()) {
                android.util.Log.i(
                    "FNAUTO",
                    "drainNow: shouldRunNow=false charging=$charging active=$active",
                )
            }
            return
        }
        // Wi-Fi state is read once, and every album in this drain shares that value.
        val wifi = networkMonitor.currentIsOnWifi()
        android.util.Log.i(
            "FNAUTO",
            "drainNow: begin specific=${specificLocalIds?.size ?: -1} wifi=$wifi",
        )
        val cellularOverride = TransferNetworkPolicy.cellularUploadOverride

        val meConfigured = isMeConfigured()
        mutex.withLock {
            // 清理：已关闭自动采集的相册，drop 所有 preview/confirmedEnroll/drainAlbum 残留
            val enabled = enabledAlbumIdsLocked()
            // The keys are copied because the loop clears per-album state while walking the
            // albums.
            val stale = previewPendingByAlbum.keys.toList()
            for (albumId in stale) {
                if (albumId in enabled) continue
                clearPreviewStateLocked(albumId)
                pending.removeAlbum(albumId)
                confirmedEnrollPendingByAlbum.remove(albumId)
                persistDrainPendingLocked()
            }

            for (albumId in enabled) {
                val settings = settingsStore.load(albumId) ?: continue
                if (!settings.isEnabled) continue
                val wifiOnly = settings.wifiOnly
                val shouldUpload = EventAlbumAutoCollectPolicy.shouldUpload(wifiOnly, wifi, cellularOverride)
                val shouldProcess = EventAlbumAutoCollectPolicy.shouldProcess(
                    settings.previewBeforeCollect,
                    wifiOnly,
                    wifi,
                    cellularOverride,
                )
                // Nothing has been taken from the queue yet, so a deferred album keeps all its
                // pending ids.
                if (!shouldProcess) {
                    android.util.Log.i(
                        "FNAUTO",
                        "drainNow: album=$albumId wifiOnly+offline, defer",
                    )
                    continue
                }
                // 自愈：关闭预览（OFF）时，清理该相册可能遗留的预览 pending。
                if (!settings.previewBeforeCollect) {
                    val leftover = previewPendingByAlbum[albumId]
                    if (!leftover.isNullOrEmpty()) {
                        clearPreviewStateLocked(albumId)
                    }
                }
                val readyLocalIds = if (isSpecific) {
                    pending.takeSpecific(specificLocalIds.orEmpty(), albumId, 20)
                } else {
                    pending.takeReadyLocalIds(albumId, 20)
                }
                val confirmed = confirmedEnrollPendingByAlbum[albumId].orEmpty()
                val confirmedLocalIds = if (isSpecific) {
                    confirmed.filter { it in specificLocalIds.orEmpty() }
                } else {
                    confirmed.toList()
                }.take(20)
                // An id can be both queued and confirmed. Each source is capped at 20, so one pass
                // handles at most 40 ids per album.
                val localIds = (readyLocalIds + confirmedLocalIds).distinct()
                if (localIds.isEmpty()) continue
                val mediaIds = localIds.mapNotNull { it.toLongOrNull() }
                val entities = withContext(Dispatchers.IO) {
                    database.localAssetDao().getByMediaIdsSafe(mediaIds)
                }
                val entityByLocalId = entities.associateBy { it.mediaId.toString() }
                // An id with no row counts as not indexed. So does a non-numeric id, which never
                // reaches the lookup. Only ids taken from the queue are reverted; confirmed ids
                // stay in their set.
                val notYetIndexed = localIds.filter { entityByLocalId[it]?.indexedAt == null }
                if (notYetIndexed.isNotEmpty()) {
                    pending.revert(notYetIndexed.filter { it in readyLocalIds }, albumId)
                }
                val personNames = settings.personNames
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                // With no person names configured, both face lookups are skipped and every match
                // count is zero.
                val personClusterIds = if (personNames.isEmpty()) {
                    emptyMap()
                } else {
                    withContext(Dispatchers.IO) { loadPersonClusterIdsByName(personNames) }
                }
                val clusterIdsByMediaId = if (personClusterIds.isEmpty()) {
                    emptyMap()
                } else {
                    withContext(Dispatchers.IO) {
                        database.photoFaceDao()
                            .clusterMediaLinksForMediaIdsSafe(mediaIds)
                            .groupBy({ it.mediaId }, { it.clusterId })
                            .mapValues { it.value.toSet() }
                    }
                }
                val ready = localIds.mapNotNull { localId ->
                    val entity = entityByLocalId[localId] ?: return@mapNotNull null
                    if (entity.indexedAt == null) return@mapNotNull null
                    if (!shouldSurfaceAsNewPhoto(entity)) return@mapNotNull null
                    val clusterIds = clusterIdsByMediaId[entity.mediaId].orEmpty()
                    toIndexedInput(entity, EventAlbumAutoCollectGate.matchingPersonCount(clusterIds, personClusterIds))
                }
                // skipOnlyMe takes effect only when "me" is configured.
                val candidates = EventAlbumAutoCollectCandidateFactory.makeCandidates(
                    ready,
                    settings.skipOnlyMe && meConfigured,
                ) { it.matchingPersonCount }
                val existing = existingFingerprintIds(albumId)
                val result = EventAlbumAutoCollectScanner.scan(
                    candidates,
                    existing,
                    settings,
                    meConfigured,
                    rejectionStore.fingerprintIds(albumId),
                    ignoreStore.fingerprintIds(albumId),
                )
                val addLocalIds = result.candidatesToAdd.map { it.localAssetId }.toSet()
                // Confirmed ids are enqueued here whatever previewBeforeCollect and shouldUpload
                // say. They are taken out of confirmedEnroll only when something was enqueued or
                // all of them already have a server fingerprint.
                val directEnroll = confirmedLocalIds.filter { it in addLocalIds }
                if (directEnroll.isNotEmpty()) {
                    val enqueued = albumSyncService.get().enqueueLocalAdd(albumId, directEnroll)
                    val identityLocalIds = withContext(Dispatchers.IO) {
                        database.localAssetDao()
                            .getFingerprintIndexByMediaIdsSafe(directEnroll.mapNotNull { it.toLongOrNull() })
                            .filter { !it.serverFingerprintId.isNullOrBlank() }
                            .map { it.mediaId.toString() }
                            .toSet()
                    }
                    // 已入队或均已有服务端指纹时，从 confirmedEnroll 中移除。
                    if (enqueued > 0 || directEnroll.all { it in identityLocalIds }) {
                        confirmedEnrollPendingByAlbum[albumId]?.let { set ->
                            set.removeAll(directEnroll.toSet())
                            if (set.isEmpty()) confirmedEnrollPendingByAlbum.remove(albumId)
                        }
                    }
                }
                // Confirmed ids are left out because the direct-enroll step above already handled
                // them.
                val enqueueLocalIds = readyLocalIds.filter { it in addLocalIds && it !in confirmed }
                if (enqueueLocalIds.isNotEmpty()) {
                    if (!settings.previewBeforeCollect) {
                        if (shouldUpload) {
                            val enqueued = albumSyncService.get().enqueueLocalAdd(albumId, enqueueLocalIds)
                            // A partial enqueue puts the whole batch back in the queue and stops
                            // the drain for every remaining album. The removal at the end of the
                            // loop is skipped, so those ids stay pending.
                            if (enqueued < enqueueLocalIds.size) {
                                pending.enqueue(enqueueLocalIds, listOf(albumId))
                                persistDrainPendingLocked()
                                break
                            }
                        } else {
                            android.util.Log.i(
                                "FNAUTO",
                                "drainNow: album=$albumId wifiOnly defer enroll=${enqueueLocalIds.size}",
                            )
                            // The ids are reverted rather than removed, so a later Wi-Fi drain
                            // picks them up. The continue skips the final removal.
                            pending.revert(enqueueLocalIds, albumId)
                            persistDrainPendingLocked()
                            continue
                        }
                    } else {
                        appendPreviewPending(albumId, enqueueLocalIds)
                        android.util.Log.i(
                            "FNAUTO",
                            "drainNow: album=$albumId previewPending+=${enqueueLocalIds.size}",
                        )
                    }
                }
                // Ids that were not yet indexed were reverted above and stay queued. Every other
                // taken id leaves the queue, including those the scanner did not select.
                pending.remove(readyLocalIds.filter { it !in notYetIndexed }, albumId)
                persistDrainPendingLocked()
            }
        }
        presentAggregatedPreviewIfNeeded()
    }

}
