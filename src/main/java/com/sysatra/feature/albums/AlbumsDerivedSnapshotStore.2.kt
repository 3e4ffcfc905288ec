package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.LibraryIndexBatchEventBus
import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.shared.SharedAlbumUnseenStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumsDerivedSnapshotStore @Inject constructor(
    private val lifecycleStore: AlbumLifecycleStore,
    private val sharedUnseenStore: SharedAlbumUnseenStore,
    private val coverStore: AlbumCoverStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val database: SysaTraDatabase,
    private val batchEventBus: LibraryIndexBatchEventBus,
    private val authTokenStore: AuthTokenStore,
) {

    var version: Int = 0
        private set

    /**
     * SupervisorJob keeps one failed child from cancelling the rest of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()

    private val foldGroupingDirtyAlbumIds = LinkedHashSet<String>()
    private var cachedAlbumKey: String = ""
    private var lifecycleCounts: Map<String, AlbumLifecycleCounts> = emptyMap()
    private var sharedUnseenCounts: Map<String, Int> = emptyMap()
    private var albumCoverByAlbumId: Map<String, AlbumCoverPresentation> = emptyMap()
    private var printCountsByAlbumId: Map<String, AlbumPrintCounts> = emptyMap()
    private var memberLocalIdsByAlbumId: Map<String, List<String>> = emptyMap()
    private var groupCountByAlbumId: Map<String, Int> = emptyMap()
    private var shareUploadByAlbumId: Map<String, AlbumShareUploadProgress> = emptyMap()
    private var cachedAlbums: List<AlbumDto> = emptyList()
    private val detailAuthoritativeVisibleCountAlbumIds: MutableSet<String> = LinkedHashSet()

    /**
     * Up to 8 sets can wait beyond the subscribers before emitters suspend.
     */
    private val _postprocessRefresh = MutableSharedFlow<Set<String>>(extraBufferCapacity = 8)
    val postprocessRefresh: SharedFlow<Set<String>> = _postprocessRefresh.asSharedFlow()

    init {
        // Reacts to library index batches for as long as the store lives.
        scope.launch {
            batchEventBus.events.collect { event -> onBatchEvent(event) }
        }
    }

    /**
     * Version is copied in with the maps, so a consumer can compare two snapshots.
     */
    fun snapshot(): AlbumsDerivedSnapshot = AlbumsDerivedSnapshot(
        lifecycleCounts,
        sharedUnseenCounts,
        albumCoverByAlbumId,
        printCountsByAlbumId,
        memberLocalIdsByAlbumId,
        groupCountByAlbumId,
        shareUploadByAlbumId,
        version,
    )

    /**
     * Albums never hydrated fall back to the cover store, and the result is not cached.
     */
    fun coverPresentation(album: AlbumDto): AlbumCoverPresentation =
        albumCoverByAlbumId[album.id] ?: coverStore.coverPresentation(album)

    fun printCounts(album: AlbumDto): AlbumPrintCounts =
        printCountsByAlbumId[album.id] ?: AlbumPrintCounts.fromRemote(album)

    /**
     * Before hydration, the album's own photoCount is used.
     */
    fun groupCount(album: AlbumDto): Int =
        groupCountByAlbumId[album.id] ?: album.photoCount

    /**
     * Does nothing for an empty list, so no stores are touched and no cached maps change.
     */
    suspend fun hydratePickerAlbums(albums: List<AlbumDto>) {
        if (albums.isEmpty()) return
        // Called before taking the mutex, so loading membership never holds up other holders of
        // the lock.
        coverStore.ensureMembershipLoaded()
        mutex.withLock {
            // Runs before the membership read below, so that read sees any rebinding it makes.
            rebindUnresolvedPrivateMemberships(albums)
            val ids = albums.map { it.id }
            val membership = membershipStore.visibleMemberLocalIdsByAlbumId(ids)
            val assets = loadAssetsForMembers(membership)
            val authoredUserId = authTokenStore.getUserId()
            val hydratedGroups = AlbumsDerivedCompute.groupCounts(albums, membership, assets)
            // Merging with + keeps entries for albums outside this batch and replaces those for
            // albums in it. Example: cached {a=3, b=5} plus {b=7} gives {a=3, b=7}.
            groupCountByAlbumId = groupCountByAlbumId + hydratedGroups
            memberLocalIdsByAlbumId = memberLocalIdsByAlbumId + membership
            val localMetaCovers = localMetaStore.coverLocalAssetIdsByAlbumId(
                userId = authoredUserId.orEmpty(),
                albumIds = ids,
            )
            val computedPresentations = AlbumsDerivedCompute.coverPresentations(
                albums = albums,
                membership = membership,
                assets = assets,
                coverLocalAssetIds = localMetaCovers,
            )
            // Every album in the batch gets an entry, even when nothing was computed for it.
            val resolvedPresentations = albums.associate { album ->
                album.id to pickConcreteCover(
                    computed = computedPresentations[album.id],
                    existing = albumCoverByAlbumId[album.id],
                    fallback = coverStore.coverPresentation(album),
                )
            }
            albumCoverByAlbumId = albumCoverByAlbumId + resolvedPresentations
        }
    }

}
