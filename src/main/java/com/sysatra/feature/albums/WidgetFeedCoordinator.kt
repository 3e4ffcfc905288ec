/*
 * Keeps home-screen widget feeds in step with album data through one refresh pass, and a mutex
 * makes sure only one pass runs at a time. The pass assigns the rolling album id, copies the
 * session into the widget store and drains queued widget reactions into the reaction log and to
 * the server. It then publishes the rolling album feed, writes the album index and publishes feeds
 * for albums bound to placed widgets. Lifecycle events and explicit scheduleRefresh calls go
 * through an 800 ms debounce before reaching that pass. Server call failures become empty results
 * or re-queued outbox records instead of exceptions.
 */
package com.sysatra.feature.albums

import android.content.Context
import android.net.Uri
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.GridFoldRepresentatives
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumLifecycleEvent
import com.sysatra.core.datastore.AlbumLifecycleEventBus
import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.WidgetLocalFeedOrdering
import com.sysatra.core.model.showsContributorNamesToViewer
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.core.widgetfeed.WidgetAlbumIndex
import com.sysatra.core.widgetfeed.WidgetAlbumIndexEntry
import com.sysatra.core.widgetfeed.WidgetAlbumKind
import com.sysatra.core.widgetfeed.WidgetContributor
import com.sysatra.core.widgetfeed.WidgetFeedCandidate
import com.sysatra.core.widgetfeed.WidgetFeedNotifier
import com.sysatra.core.widgetfeed.WidgetFeedPublisher
import com.sysatra.core.widgetfeed.WidgetFeedStore
import com.sysatra.core.widgetfeed.WidgetReaction
import com.sysatra.core.widgetfeed.WidgetReactionLogMutator
import com.sysatra.core.widgetfeed.WidgetReactionTime
import com.sysatra.core.widgetfeed.WidgetThumbnailSource
import com.sysatra.feature.common.ShareRemoteImageLoader
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 桌面小部件 feed 同步：
 * - 发布默认滚动相册 feed 与已放置小部件绑定相册的 feed；
 * - 消费小部件表态 outbox，写入 reaction_log 并同步到服务端；
 * - 非本人私有的滚动相册合并服务端表态。
 */
@Singleton
class WidgetFeedCoordinator @Inject constructor(
    @ApplicationContext private val context: Context,
    private val store: WidgetFeedStore,
    private val publisher: WidgetFeedPublisher,
    private val notifier: WidgetFeedNotifier,
    private val rollingAlbumIdStore: RollingAlbumIdStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val snapshotStore: AlbumDetailSnapshotStore,
    private val database: SysaTraDatabase,
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val networkMonitor: NetworkMonitor,
    private val eventBus: AlbumLifecycleEventBus,
) {

    /**
     * Set by the first start() call, so later calls return without launching a second event
     * collector.
     */
    private var observerStarted = false

    /**
     * Lets only one refreshDefaultFeed pass run at a time, so two passes cannot interleave their
     * reads and writes of the outbox, reaction log and published slots.
     */
    private val mutex = Mutex()
    /**
     * With a SupervisorJob, one failing child coroutine, such as a refresh that throws, does not
     * cancel the event collector or other timers in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the pending debounce timer so that the next scheduleRefresh call can cancel it.
     */
    private var debounceJob: Job? = null

    /**
     * 订阅相册生命周期事件（幂等，只启动一次），按事件刷新或清空小部件 feed。
     */
    fun start() {
        if (observerStarted) return
        observerStarted = true
        scope.launch {
            // The four data-changing events each schedule a debounced refresh, so a burst of them
            // collapses into a single rebuild; ContributorPermissionRevoked is ignored.
            eventBus.events.collect { event ->
                when (event) {
                    is AlbumLifecycleEvent.PhotosChanged,
                    is AlbumLifecycleEvent.AlbumDeleted,
                    is AlbumLifecycleEvent.SharingEnded,
                    is AlbumLifecycleEvent.ParticipantRemoved,
                    -> scheduleRefresh()
                    is AlbumLifecycleEvent.ContributorPermissionRevoked -> Unit
                }
            }
        }
    }

    /** 数据突变后 debounce 800ms 再重建 feed。 */
    fun scheduleRefresh() {
        // Cancelling the previous timer restarts the window. For example, calls at 0, 300 and 700
        // ms produce one refresh at about 1500 ms.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(800)
            // After the delay, NonCancellable stops a later scheduleRefresh cancel from
            // interrupting a rebuild that is already draining the outbox or writing the log.
            withContext(NonCancellable) { refreshDefaultFeed() }
        }
    }

    /** 清空已发布的 feed 数据并通知小部件。 */
    fun wipePublishedFeed() {
        publisher.wipePublishedFeedDataAndNotify()
    }

    /** 重建默认滚动相册 feed、相册清单与已放置小部件的相册 feed。 */
    suspend fun refreshDefaultFeed() = mutex.withLock {
        // The id is saved to the store first because publishPlacedAlbums reads it back from there
        // to exclude the rolling album and to read the album index.
        val rollingId = rollingAlbumIdStore.ensureLocalIdAssigned()
        store.setRollingAlbumId(rollingId)
        syncApiSession()
        // Reactions are ingested before any feed is built, so withStoredReactions in publishAlbum
        // sees records that were just drained from the outbox.
        ingestPendingReactions()
        rebuildDefaultFeed(rollingId)
        // Runs before publishPlacedAlbums, which reads this index to choose each placed album's
        // name and kind.
        writeAlbumIndex()
        publishPlacedAlbums()
    }

    /** 把 access token、API 地址与显示名写入桌面发布 slot。 */
    private suspend fun syncApiSession() {
        // Rewritten on every pass, so a sign-out or a display-name change reaches the widget store
        // at the next refresh.
        store.setApiSession(
            tokenStore.getAccessToken(),
            "https://api.sysatra.example/v1/",
            tokenStore.getDisplayName(),
        )
    }

    private suspend fun ingestPendingReactions() {
        // Draining removes the records from the outbox; they are handled oldest first. Each record
        // is applied to the local log whether or not the server call succeeds. A shared-album
        // record whose post or delete fails or cannot be made goes back to the outbox for a later
        // drain, and the remaining records are still applied.
        val outbox = store.drainReactionOutbox().sortedBy { it.timestamp }
        if (outbox.isEmpty()) return
        // The token, display name and shared-album set are read once for the batch, so every
        // record is judged against the same state.
        val selfName = tokenStore.getDisplayName()
        val token = tokenStore.getAccessToken()
        val sharedAlbumIds = sharedAlbumIdSet()
        var log = store.readReactionLog()
        // The log is threaded through the loop, so each record is applied on top of the result of
        // the ones before it.
        outbox.forEach { record ->
            log = WidgetReactionLogMutator.applyRecord(log, record, selfName)
            // Only shared albums reach the server, and only with a non-blank token while online.
            // Records for albums that are not shared update the local log only and are never
            // re-queued.
            if (record.albumId in sharedAlbumIds && !token.isNullOrBlank() && networkMonitor.currentIsOnline()) {
                runCatching {
                    if (!record.remove) {
                        repository.postAlbumReaction(record.albumId, record.photoId, record.presetCode)
                    } else {
                        repository.deleteAlbumReaction(record.albumId, record.photoId, record.presetCode)
                    }
                }.onFailure { store.appendReactionToOutbox(record) }
            } else if (record.albumId in sharedAlbumIds) {
                // A re-queued record has already been applied to the log in this pass, and the
                // next drain applies it to the log again.
                store.appendReactionToOutbox(record)
            }
        }
        // Written once, after every drained record has been applied.
        store.writeReactionLog(log)
    }

    /**
     * Visibility comes from the detail snapshot when one exists, otherwise from the membership
     * store. An album with neither is checked using an empty string.
     */
    private suspend fun sharedAlbumIdSet(): Set<String> = buildSet {
        membershipStore.allAlbumIds().forEach { albumId ->
            val visibility = snapshotStore.load(albumId)?.visibility
                ?: membershipStore.albumVisibility(albumId)
                ?: ""
            if (AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)) {
                add(albumId)
            }
        }
    }

    /** 合并服务端相册表态，按照片替换写入 reaction_log。 */
    private suspend fun mergeServerReactions(albumId: String) {
        if (!networkMonitor.currentIsOnline()) return
        val token = tokenStore.getAccessToken()
        if (token.isNullOrBlank()) return
        // A failed call becomes an empty list. Being offline, signed out, getting an empty
        // response or a failure all leave the log untouched, including any reactions already
        // stored for this album.
        val serverReactions = runCatching { repository.listAlbumReactions(albumId) }
            .getOrNull()
            .orEmpty()
        if (serverReactions.isEmpty()) return

        var log = store.readReactionLog()
        // Each photo is replaced only with the reactions the server returned for it, so photos
        // missing from the response keep their logged reactions. Example: two reactions for photo
        // A and one for photo B lead to two replacePhoto calls, one with two reactions and one
        // with one.
        serverReactions
            .groupBy { it.fingerprintId }
            .forEach { (fingerprintId, dtos) ->
                val merged = dtos.map { dto ->
                    WidgetReaction(
                        presetCode = dto.presetCode,
                        name = dto.reactorName,
                        timestamp = WidgetReactionTime.parseIso(dto.createdAt),
                    )
                }
                log = WidgetReactionLogMutator.replacePhoto(log, albumId, fingerprintId, merged)
            }
        store.writeReactionLog(log)
    }

    private suspend fun rebuildDefaultFeed(rollingId: String) {
        // The rolling album is always published under a fixed name and the Feed kind, whatever its
        // server name is.
        publishAlbum(rollingId, "滚动相册", WidgetAlbumKind.Feed)
    }

    private suspend fun publishAlbum(albumId: String, displayName: String, displayKind: WidgetAlbumKind) {
        // This one flag decides both whether server reactions are merged and where the candidates
        // come from.
        val privateOwned = isPrivateOwnedRollingAlbum(albumId)
        if (!privateOwned) {
            mergeServerReactions(albumId)
        }
        val candidates = if (privateOwned) {
            localCandidates(albumId)
        } else {
            // An album that is not private-owned falls back to local candidates whenever the
            // server path returns nothing, which includes being offline or signed out.
            serverFeedCandidates(albumId).ifEmpty { localCandidates(albumId) }
        }.withStoredReactions(albumId)
        publisher.publish(
            albumId = albumId,
            albumName = displayName,
            albumKind = displayKind,
            candidates = candidates,
        )
    }

    /**
     * Reactions stored in the log win. A candidate keeps its own latestReactions only when the
     * store has nothing for that album and fingerprint.
     */
    private fun List<WidgetFeedCandidate>.withStoredReactions(albumId: String): List<WidgetFeedCandidate> =
        map { candidate ->
            val stored = store.latestReactions(albumId, candidate.fingerprintId)
                ?: candidate.latestReactions
            candidate.copy(latestReactions = stored)
        }

    private suspend fun isPrivateOwnedRollingAlbum(albumId: String): Boolean {
        val rollingId = rollingAlbumIdStore.cachedRollingAlbumId()
        // Only the rolling album can be private-owned. When no snapshot exists yet, it counts as
        // private, so it is built from local files with no server call.
        if (!RollingAlbum.isRollingAlbum(albumId, rollingId)) return false
        val snapshot = snapshotStore.load(albumId) ?: return true
        return !AlbumPoliciesDefaults.Visibility.isSharedWithOthers(snapshot.visibility)
    }

    /**
     * 从本机 membership + Room 取可见照片候选（排除隐藏与视频，最多 15 张）。
     */
    private suspend fun localCandidates(albumId: String): List<WidgetFeedCandidate> = withContext(Dispatchers.IO) {
        // Rows are sorted by highest addedSequence first, with ties broken by localAssetId, so the
        // fold receives ids in newest-added order.
        val rows = membershipStore.visibleMembershipRows(albumId).sortedWith(
            compareByDescending<AlbumMembershipLocalRow> { it.addedSequence }.thenBy { it.localAssetId },
        )
        if (rows.isEmpty()) return@withContext emptyList()
        // Projections are keyed by a Long media id, so rows whose localAssetId is not numeric are
        // dropped here.
        val ids = rows.mapNotNull { it.localAssetId.toLongOrNull() }

        val projections = database.localAssetDao().getGridProjectionByMediaIdsSafe(ids)
            .associateBy { it.mediaId }

        // A row is eligible only when a projection exists, the user has not hidden the item and
        // its content kind is not video.
        val eligibleIds = ids.filter { id ->
            val proj = projections[id] ?: return@filter false
            proj.userHiddenAtMillis == null &&
                !AlbumLocalVideoPolicy.isVideoContentKind(proj.contentKindRaw)
        }
        // The cap of 15 applies to the fold's output, not to the rows that go into it.
        val representatives = GridFoldRepresentatives.fold(eligibleIds, projections).take(15)
        // These maps are keyed by the string id and looked up with mediaId.toString() below. For a
        // duplicated localAssetId, the last row wins.
        val addedSeqByLocalId = rows.associate { it.localAssetId to it.addedSequence }
        val fingerprintByLocalId = rows.associate { it.localAssetId to it.fingerprintId }

        representatives.mapNotNull { mediaId ->
            val proj = projections[mediaId] ?: return@mapNotNull null
            // Items whose bytes cannot be read are dropped, so fewer than 15 candidates may be
            // published.
            val bytes = readLocalBytes(proj.uri) ?: return@mapNotNull null
            val localId = mediaId.toString()
            WidgetFeedCandidate(
                fingerprintId = fingerprintByLocalId[localId]?.takeIf { it.isNotBlank() } ?: localId,
                addedAt = addedSeqByLocalId[localId]?.toDouble() ?: 0.0,
                source = WidgetThumbnailSource.ImageBytes(bytes),
            )
        }
    }

    /**
     * 共享相册 feed：读服务端相册照片。
     * 优先读本机同一 fingerprint 的本地文件，没有则回落 thumb_url / share_image_url 解析出的缓存文件。
     */
    private suspend fun serverFeedCandidates(albumId: String): List<WidgetFeedCandidate> {
        if (!networkMonitor.currentIsOnline()) return emptyList()
        val token = tokenStore.getAccessToken()
        if (token.isNullOrBlank()) return emptyList()
        val snapshot = snapshotStore.load(albumId)
        // Deleted photos are requested unless the snapshot says the current user created the
        // album; a missing snapshot counts as not created by them.
        val includeDeleted = !(snapshot?.createdByCurrentUser == true)
        val detail = runCatching {
            repository.getAlbumDetail(
                albumId,
                tokenStore.getFamily()?.id,
                includeDeleted,
            )
        }.getOrNull() ?: return emptyList()
        // Photos are sorted by ascending sortOrder before the ordering helper selects them for the
        // feed.
        val photos = WidgetLocalFeedOrdering.serverPhotosForFeed(detail.photos.sortedBy { it.sortOrder })
        if (photos.isEmpty()) return emptyList()
        // 仅在允许向查看者展示贡献者时才请求成员名。
        val includeContributors = detail.toAlbumDto().showsContributorNamesToViewer()
        // Built once per album and reused for every photo below.
        val localIdByFingerprint = localIdByFingerprint(albumId)
        val participantNames = if (!includeContributors) {
            emptyMap<String, String?>()
        } else {
            // If the participant lookup fails, the names map is empty, so contributors can only
            // come from uploadedByDisplayName; the feed still builds.
            runCatching {
                repository.getAlbumParticipants(albumId)
                    .associate { it.userId to it.displayName }
            }.getOrDefault(emptyMap())
        }

        return photos.map { photo ->
            val localId = localIdByFingerprint[photo.fingerprintId]
            // Looks up a projection one photo at a time on the IO dispatcher, only for photos
            // whose fingerprint maps to a numeric local id.
            val projection = localId
                ?.takeIf { it.isNotBlank() }
                ?.let(String::toLongOrNull)
                ?.let { id ->
                    withContext(Dispatchers.IO) {
                        database.localAssetDao()
                            .getGridProjectionByMediaIdsSafe(listOf(id))
                            .firstOrNull()
                    }
                }
            // Bytes come from the first source that works. First the local file, if its projection
            // is visible, not video and readable. Next thumbUrl, then shareImageUrl, resolved to a
            // cached plain file keyed by fingerprint. If none works, the photo is dropped.
            val bytes = projection
                ?.takeIf {
                    it.userHiddenAtMillis == null &&
                        !AlbumLocalVideoPolicy.isVideoContentKind(it.contentKindRaw)
                }
                ?.let { readLocalBytes(it.uri) }
                ?: (photo.thumbUrl?.takeIf { it.isNotBlank() } ?: photo.shareImageUrl?.takeIf { it.isNotBlank() })
                    ?.let { presignUrl ->
                        val resolved = ShareRemoteImageLoader.resolvePlainFileUri(
                            context = context,
                            url = presignUrl,
                            crypto = photo.shareCrypto,
                            stableCacheKey = ShareRemoteImageLoader.coverCacheKey(photo.fingerprintId),
                        )
                        // The resolved file URI string has its scheme prefix stripped, and the
                        // file is read only if it exists.
                        resolved?.let { File(it.removePrefix("file://")).takeIf(File::exists)?.readBytes() }
                    }
                ?: return@map null
            val contributor = if (!includeContributors) {
                null
            } else {
                // The server's uploader display name is preferred over the participant lookup by
                // uploader id. A blank or missing result gives no contributor.
                val fromServer = photo.uploadedByDisplayName?.takeIf { it.isNotBlank() }
                val fromParticipants = photo.uploadedBy?.let { participantNames[it] }
                (fromServer ?: fromParticipants)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { WidgetContributor(name = it) }
            }
            WidgetFeedCandidate(
                fingerprintId = photo.fingerprintId,
                addedAt = photo.sortOrder.toDouble(),
                source = WidgetThumbnailSource.ImageBytes(bytes),
                contributor = contributor,
            )
        }.filterNotNull()
    }

    /** 服务端 photo.fingerprintId → 本机 membership localAssetId（同一 fingerprint 取第一条）。 */
    private suspend fun localIdByFingerprint(albumId: String): Map<String, String> =
        membershipStore.visibleMembershipRows(albumId)
            .mapNotNull { row ->
                val fp = row.fingerprintId.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Rows with a blank fingerprint are skipped, and distinctBy keeps the first row
                // for each fingerprint.
                fp to row.localAssetId
            }
            .distinctBy { it.first }
            .toMap()

    private fun readLocalBytes(uriString: String?): ByteArray? {
        if (uriString.isNullOrBlank()) return null
        return runCatching {
            // An absolute path is read as a plain file, and anything else is opened as a content
            // URI. Any exception, or a missing file, gives null.
            if (uriString.startsWith("/")) {
                val f = File(uriString)
                if (f.exists()) f.readBytes() else null
            } else {
                context.contentResolver.openInputStream(Uri.parse(uriString))?.use { it.readBytes() }
            }
        }.getOrNull()
    }

    /** 写相册清单 DataStore slot；pinned 名称按 albumId 解析时读它。离线或未登录时写空清单。 */
    private suspend fun writeAlbumIndex() {
        // Being offline, signed out or failing to fetch all yield an empty index, which overwrites
        // the previous one.
        val network = fetchAllAlbums().orEmpty()
        store.writeAlbumIndex(WidgetAlbumIndex(albumIndexEntries(network)))
    }

    /** 拉取“我的 + 共享给我的”相册并按 id 去重。 */
    private suspend fun fetchAllAlbums(): List<AlbumDto>? {
        if (!networkMonitor.currentIsOnline()) return null
        if (tokenStore.getAccessToken().isNullOrBlank()) return null
        return runCatching {
            val mine = repository.listMyAlbums()
            // Both requests share one runCatching, so if either fails the whole result is null.
            // distinctBy keeps the first occurrence, so an album in both lists keeps its entry
            // from the listMyAlbums result.
            val shared = repository.listSharedAlbums()
            (mine + shared).distinctBy(AlbumDto::id)
        }.getOrNull()
    }

    /** 为已放置小部件绑定的相册（滚动相册除外，最多 8 个）发布 feed。 */
    private suspend fun publishPlacedAlbums() {
        val widgetIds = notifier.placedAppWidgetIds()
        if (widgetIds.isEmpty()) return
        val rollingId = store.rollingAlbumId()
        // Example: widgets bound to A, A, the rolling id, a blank id and B give [A, B]. The cap of
        // 8 applies after removing duplicates.
        val ids = widgetIds.toList()
            .mapNotNull { store.placedAlbumId(it) }
            .map { store.resolveAlbumId(it) }
            .filter { it.isNotBlank() && it != rollingId }
            .distinct()
            .take(8)
        if (ids.isEmpty()) return

        // An album missing from the index, or with a blank name, is published with a fixed
        // placeholder name and the Feed kind.
        val index = store.readAlbumIndex(rollingId)
        val entriesByAlbumId = index.albums.associateBy { it.albumId }
        ids.forEach { albumId ->
            val entry = entriesByAlbumId[albumId]
            val displayName = entry?.name?.takeIf(String::isNotBlank)
                ?: "未命名相册"
            val displayKind = entry?.kind ?: WidgetAlbumKind.Feed
            // Each placed album goes through the same publishAlbum path as the rolling album,
            // including the server reaction merge.
            publishAlbum(
                albumId = albumId,
                displayName = displayName,
                displayKind = displayKind,
            )
        }
    }

    /**
     * albumIndexEntries keeps only albums of type "rolling" whose isOwnedByMe is not true, so null
     * counts as not owned. Each title is built from the trimmed owner name, or from an empty
     * string when there is no owner name.
     */
    companion object {
        /** 筛出非本人拥有的滚动相册，生成小部件相册清单条目。 */
        fun albumIndexEntries(albums: List<AlbumDto>): List<WidgetAlbumIndexEntry> =
            albums
                .filter { it.type == "rolling" && it.isOwnedByMe != true }
                .map { a ->
                    WidgetAlbumIndexEntry(
                        a.id,
                        RollingAlbum.sharedDisplayTitle(a.ownerDisplayName?.trim().orEmpty()),
                        WidgetAlbumKind.Feed,
                    )
                }
    }
}
