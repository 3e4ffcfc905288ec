/*
 * Groups albums into list sections, sorts them, filters them by visibility and picks the albums
 * for the home preview. listSectionKind places each album in FAMILY, FRIENDS or ONLY_ME, and both
 * matchesVisibilityFilter and sectionedAlbums depend on that choice. sortComparator sets the order
 * inside each section, and compareForListDisplay is the newest-first order behind RECENT. Pinned
 * ids are placed first, in the order given, in both sectionedAlbums and homePreviewAlbums.
 */
package com.sysatra.core.model

/** Album list and home display logic. */
object AlbumDisplayCatalog {

    fun matchesVisibilityFilter(filter: AlbumListVisibilityFilter, album: AlbumDto): Boolean =
        when (filter) {
            AlbumListVisibilityFilter.ALL -> true
            AlbumListVisibilityFilter.ONLY_ME -> listSectionKind(album) == AlbumListSectionKind.ONLY_ME
            AlbumListVisibilityFilter.FAMILY -> listSectionKind(album) == AlbumListSectionKind.FAMILY
            AlbumListVisibilityFilter.FRIENDS -> listSectionKind(album) == AlbumListSectionKind.FRIENDS
        }

    /**
     * The rules are checked in order and the first match wins. It never returns PINNED, so that
     * section is built only from pinnedIds.
     */
    fun listSectionKind(album: AlbumDto): AlbumListSectionKind {
        // Both flags must be set explicitly, so a null hasGroupAccess skips this rule.
        if (album.hasUserGrant == true && album.hasGroupAccess == false) {
            return AlbumListSectionKind.FRIENDS
        }
        // Grant-reached albums never land in ONLY_ME. For example, a private album not owned by me
        // matches isListedGrantPrivateAlbum and falls to the else branch, which gives FRIENDS.
        if (album.hasGrantBasedSharedAccess() || album.isListedGrantPrivateAlbum()) {
            return when (album.visibility.lowercase()) {
                "family" -> AlbumListSectionKind.FAMILY
                "friends" -> AlbumListSectionKind.FRIENDS
                else -> AlbumListSectionKind.FRIENDS
            }
        }
        if (album.isOwnedByMe == true) {
            // The audience applies only when hasAudience is true. If sharedWithFamily is set the
            // album goes to FAMILY, whatever other audience it has; otherwise it goes to FRIENDS.
            album.audienceSummary?.takeIf { it.hasAudience }?.let { audience ->
                return if (audience.sharedWithFamily) {
                    AlbumListSectionKind.FAMILY
                } else {
                    AlbumListSectionKind.FRIENDS
                }
            }
        }
        return when (album.visibility.lowercase()) {
            "family" -> AlbumListSectionKind.FAMILY
            "friends" -> AlbumListSectionKind.FRIENDS
            else -> AlbumListSectionKind.ONLY_ME
        }
    }

    /**
     * Every mode ends in an id comparison, so albums with distinct ids always sort in a fixed
     * order.
     */
    fun sortComparator(mode: AlbumListSortMode): Comparator<AlbumDto> =
        when (mode) {
            AlbumListSortMode.RECENT -> Comparator { lhs, rhs -> compareForListDisplay(lhs, rhs) }
            AlbumListSortMode.NAME -> Comparator { lhs, rhs ->
                val titleOrder = lhs.title.compareTo(rhs.title, ignoreCase = true)
                if (titleOrder != 0) titleOrder else lhs.id.compareTo(rhs.id)
            }
            AlbumListSortMode.PHOTO_COUNT ->
                compareByDescending<AlbumDto> { it.photoCount }
                    .thenComparator { lhs, rhs -> compareForListDisplay(lhs, rhs) }
            AlbumListSortMode.CREATED_AT ->
                compareByDescending<AlbumDto> { it.createdAt }
                    .thenBy { it.id }
        }

    /**
     * Newest first: updatedAt descending, then createdAt descending, then id ascending. For
     * example, with equal updatedAt, an album created later comes first.
     */
    fun compareForListDisplay(lhs: AlbumDto, rhs: AlbumDto): Int {
        val updatedOrder = rhs.updatedAt.compareTo(lhs.updatedAt)
        if (updatedOrder != 0) return updatedOrder
        val createdOrder = rhs.createdAt.compareTo(lhs.createdAt)
        if (createdOrder != 0) return createdOrder
        return lhs.id.compareTo(rhs.id)
    }

    fun sortAlbums(
        albums: List<AlbumDto>,
        mode: AlbumListSortMode,
    ): List<AlbumDto> = albums.sortedWith(sortComparator(mode))

    fun sectionedAlbums(
        albums: List<AlbumDto>,
        pinnedIds: List<String> = emptyList(),
        mode: AlbumListSortMode = AlbumListSortMode.RECENT,
    ): List<AlbumListSection> {
        // associateBy keeps the last album for a duplicated id.
        val byId = albums.associateBy { it.id }
        // Pinned albums keep the pinnedIds order and are not sorted by mode. Ids missing from
        // albums are dropped.
        val pinned = pinnedIds.mapNotNull { byId[it] }
        val pinnedIdSet = pinnedIds.toHashSet()
        val family = mutableListOf<AlbumDto>()
        val friends = mutableListOf<AlbumDto>()
        val onlyMe = mutableListOf<AlbumDto>()
        // Pinned albums are already listed in the pinned section.
        val seen = pinnedIdSet.toMutableSet()
        for (album in albums) {
            // seen also rejects later albums that repeat an id, so each id lands in at most one
            // non-pinned section.
            if (!seen.add(album.id)) continue
            when (listSectionKind(album)) {
                // This branch is never reached, since listSectionKind never returns PINNED.
                AlbumListSectionKind.PINNED -> Unit
                AlbumListSectionKind.FAMILY -> family.add(album)
                AlbumListSectionKind.FRIENDS -> friends.add(album)
                AlbumListSectionKind.ONLY_ME -> onlyMe.add(album)
            }
        }
        val sections = listOf(
            AlbumListSection(AlbumListSectionKind.PINNED, pinned),
            AlbumListSection(AlbumListSectionKind.FAMILY, sortAlbums(family, mode)),
            AlbumListSection(AlbumListSectionKind.FRIENDS, sortAlbums(friends, mode)),
            AlbumListSection(AlbumListSectionKind.ONLY_ME, sortAlbums(onlyMe, mode)),
        )
        // Empty sections are removed, so an empty input gives an empty list.
        return sections.filter { it.albums.isNotEmpty() }
    }

    /**
     * Fills up to maxCount: pinned albums first, then the rest by recency. For example, maxCount
     * 3, pinnedIds [c] and recency order [a, b, c, d] give [c, a, b].
     */
    fun homePreviewAlbums(
        albums: List<AlbumDto>,
        pinnedIds: List<String>,
        maxCount: Int,
    ): List<AlbumDto> {
        if (maxCount <= 0) return emptyList()
        val sorted = sortAlbums(albums, AlbumListSortMode.RECENT)
        // putIfAbsent keeps the first, most recent copy of a duplicated id.
        val byId = buildMap {
            sorted.forEach { album ->
                putIfAbsent(album.id, album)
            }
        }
        val ordered = ArrayList<AlbumDto>(maxCount)
        val usedIds = HashSet<String>()
        for (albumId in pinnedIds) {
            if (ordered.size >= maxCount) break
            val album = byId[albumId] ?: continue
            ordered.add(album)
            usedIds.add(albumId)
        }
        for (album in sorted) {
            if (ordered.size >= maxCount) break
            // add returns false for ids already used, which skips pinned albums here.
            if (usedIds.add(album.id)) {
                ordered.add(album)
            }
        }
        return ordered
    }
}
