/*
 * Returns one fingerprint's reactions in an album, newest first, and prefers the server list over
 * the local widget feed cache. The cached list is returned with no network call when the album is
 * the rolling album, is not shared with others, the device is offline, or no access token is
 * stored. Otherwise the repository list is filtered to the fingerprint and mapped into
 * WidgetReaction values. A failed or empty remote result falls back to the cache.
 */
package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.core.widgetfeed.WidgetFeedStore
import com.sysatra.core.widgetfeed.WidgetReaction
import com.sysatra.core.widgetfeed.WidgetReactionTime
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class ReactionDanmakuViewModel
    @Inject
    constructor(
        private val store: WidgetFeedStore,
        private val repository: SysaTraRepository,
        private val snapshotStore: AlbumDetailSnapshotStore,
        private val membershipStore: AlbumMembershipLocalStore,
        private val rollingAlbumIdStore: RollingAlbumIdStore,
        private val networkMonitor: NetworkMonitor,
        private val tokenStore: AuthTokenStore,
    ) : ViewModel() {
        suspend fun load(
            albumId: String,
            fingerprintId: String,
        ): List<WidgetReaction> {
            val cached = store.latestReactions(albumId, fingerprintId).orEmpty()
            val rollingAlbumId = rollingAlbumIdStore.cachedRollingAlbumId()
            if (RollingAlbum.isRollingAlbum(albumId, rollingAlbumId)) {
                return cached.sortedByDescending { it.timestamp }
            }

            val snap = snapshotStore.load(albumId)
            // Visibility comes from the album detail snapshot when one exists, else from the
            // membership store, with null treated as empty.
            val visibility = snap?.visibility ?: membershipStore.albumVisibility(albumId).orEmpty()
            if (!AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)) {
                return cached.sortedByDescending { it.timestamp }
            }
            if (!networkMonitor.currentIsOnline()) {
                return cached.sortedByDescending { it.timestamp }
            }
            if (tokenStore.getAccessToken().isNullOrBlank()) {
                return cached.sortedByDescending { it.timestamp }
            }

            // runCatching turns any thrown error into an empty list, so a failed request ends in
            // the cached reactions rather than an exception.
            val remote =
                runCatching { repository.listAlbumReactions(albumId) }
                    .getOrDefault(emptyList())
                    .filter { it.fingerprintId == fingerprintId }
                    .map { WidgetReaction(it.presetCode, it.reactorName, WidgetReactionTime.parseIso(it.createdAt)) }
            // A non-empty remote result replaces the cache entirely, so 2 remote and 5 cached
            // reactions return only the 2 remote ones.
            return remote.ifEmpty { cached }.sortedByDescending { it.timestamp }
        }
    }
