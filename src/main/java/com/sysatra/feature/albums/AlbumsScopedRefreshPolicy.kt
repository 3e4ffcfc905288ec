/*
 * Stateless rules that use the refresh scope to decide whether an albums refresh skips the
 * album-list network fetch and merges lifecycle counts.
 */
package com.sysatra.feature.albums

object AlbumsScopedRefreshPolicy {
    fun shouldSkipAlbumListNetwork(
        hasCachedAlbums: Boolean,
        scope: AlbumsDerivedRefreshScope,
    ): Boolean {
        // Without cached albums, every scope fetches; with a cache, only Full does.
        return hasCachedAlbums && scope != AlbumsDerivedRefreshScope.Full
    }

    fun shouldMergeLifecycleCountsOnSkipNetwork(scope: AlbumsDerivedRefreshScope): Boolean {
        return scope == AlbumsDerivedRefreshScope.LifecycleOnly ||
            scope == AlbumsDerivedRefreshScope.MembershipOnly
    }

    fun shouldMergeLifecycleCountsOnPostprocessRefresh(): Boolean {
        return true
    }
}
