/*
 * Decides whether an album is the user's rolling album, either by matching a locally stored id or
 * by the server type. It then derives rename, delete and widget permissions, list titles and grid
 * labels from that test. The list helpers pick one canonical owned rolling album, drop its
 * duplicates and prepend a local placeholder when none is listed. Every check takes the stored id
 * as a parameter, and the object keeps no mutable state.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.canDeleteOnDevice

/** 个人滚动相册的识别、标题与列表处理。 */
object RollingAlbum {
    const val SERVER_ALBUM_TYPE: String = "rolling"
    const val CAPACITY: Int = 15
    /** 本地兜底标题；接口未返回 type 时不用名称判定滚动相册。 */
    const val DISPLAY_NAME: String = "滚动相册"

    fun displayNameRes(): Int = R.string.albums_rolling_display_name

    fun sharedDisplayTitleRes(): Int = R.string.albums_rolling_shared_title

    /**
     * True when the id equals the stored id or the server type is rolling; ownership is not
     * consulted, so a shared rolling album also passes.
     */
    fun isRollingAlbum(
        albumId: String,
        storedRollingId: String,
        serverType: String? = null,
    ): Boolean =
        albumId == storedRollingId || serverType == SERVER_ALBUM_TYPE

    /** 本地 id 匹配，或服务端 type 为滚动且明确自有时采纳；明确非自有时不采纳。 */
    fun shouldAdoptOwnedRollingShell(
        albumId: String,
        storedRollingId: String,
        serverType: String?,
        isOwnedByMe: Boolean?,
    ): Boolean =
        when {
            albumId.isBlank() -> false
            // This check runs before the id match, so an explicit non-owned flag rejects even an
            // album whose id equals the stored one. A null flag falls through, so a matching id
            // with unknown ownership is adopted, but a rolling type alone is not.
            isOwnedByMe == false -> false
            albumId == storedRollingId -> true
            serverType == SERVER_ALBUM_TYPE && isOwnedByMe == true -> true
            else -> false
        }

    /** 优先使用已确保的相册 id，空白时回退到导航传入的 id。 */
    fun albumIdForServerMutation(
        navigationAlbumId: String,
        ensuredAlbumId: String,
    ): String =
        if (ensuredAlbumId.isNotBlank()) ensuredAlbumId else navigationAlbumId

    /**
     * Any album that passes the rolling test, owned or shared, may be pinned.
     */
    fun canPinFeedWidget(
        album: AlbumDto,
        storedRollingAlbumId: String,
    ): Boolean = isRollingAlbum(album.id, storedRollingAlbumId, album.type)

    fun canDeleteOnDevice(
        album: AlbumDto,
        storedRollingId: String,
    ): Boolean {
        // Rolling albums are never deletable here, whatever the album's own rule says; other
        // albums defer to the AlbumDto extension.
        if (isRollingAlbum(album.id, storedRollingId, album.type)) return false
        return album.canDeleteOnDevice()
    }

    fun canRenameTitle(
        album: AlbumDto,
        storedRollingId: String,
    ): Boolean {
        // A null ownership flag counts as not owned, so rename is refused until ownership is
        // known.
        if (album.isOwnedByMe != true) return false
        return !isRollingAlbum(album.id, storedRollingId, album.type)
    }

    /** 共享滚动相册标题：显示名 · 所有者；所有者为空时仅用显示名。 */
    fun sharedDisplayTitle(ownerDisplayName: String): String {
        // Trimming means a whitespace-only owner yields the bare display name; an owner of "  ab "
        // gives DISPLAY_NAME, the separator, then "ab".
        val name = ownerDisplayName.trim()
        return if (name.isEmpty()) {
            DISPLAY_NAME
        } else {
            "$DISPLAY_NAME$SHARED_OWNER_SEPARATOR$name"
        }
    }

    /**
     * Inverse of sharedDisplayTitle: returns the trimmed text after the display name and
     * separator, or null when the prefix is absent or nothing follows it.
     */
    fun parseOwnerFromSharedDisplayTitle(title: String): String? {
        val trimmed = title.trim()
        val prefix = "$DISPLAY_NAME$SHARED_OWNER_SEPARATOR"
        if (!trimmed.startsWith(prefix)) return null
        val owner = trimmed.removePrefix(prefix).trim()
        return owner.takeIf { it.isNotEmpty() }
    }

    fun resolveListTitle(
        album: AlbumDto,
        storedRollingId: String,
    ): AlbumDto {
        if (!isRollingAlbum(album.id, storedRollingId, album.type)) return album
        if (album.isOwnedByMe == true) {
            return album.copy(title = DISPLAY_NAME)
        }
        // For shared albums the owner comes from ownerDisplayName, or from a title already in
        // shared form when that name is blank, so resolving twice gives the same title; with no
        // owner the album is returned unchanged.
        val owner = album.ownerDisplayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: parseOwnerFromSharedDisplayTitle(album.title)
        if (owner.isNullOrEmpty()) return album
        return album.copy(title = sharedDisplayTitle(owner))
    }

    fun gridTypeLabel(
        album: AlbumDto,
        storedRollingId: String,
    ): String? {
        // Uses the same owner lookup as resolveListTitle but returns only a label: null for
        // non-rolling albums, and the plain name when the owner is unknown.
        if (!isRollingAlbum(album.id, storedRollingId, album.type)) return null
        if (album.isOwnedByMe == true) return "滚动相册"
        val owner = album.ownerDisplayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: parseOwnerFromSharedDisplayTitle(album.title)
        if (!owner.isNullOrEmpty()) return sharedDisplayTitle(owner)
        return "滚动相册"
    }

    /** 自有滚动相册应唯一；按创建时间、再按 id 的确定序取第一。 */
    fun canonicalOwnedRollingAlbumId(albums: List<AlbumDto>): String? =
        albums
            .filter { it.type == SERVER_ALBUM_TYPE && it.isOwnedByMe == true }
            .minWithOrNull(ownedRollingOrder)
            ?.id

    /** 从展示列表中去掉自有滚动相册的多余重复项；规范 id 与本地 id 不同时一并返回。 */
    fun collapseOwnedRolling(
        albums: List<AlbumDto>,
        localId: String,
    ): OwnedRollingCollapse {
        // With no owned rolling album there is nothing to collapse. Otherwise every non-canonical
        // owned rolling row is removed and shared ones stay; owned ids a and b with a canonical
        // leave a. The canonical id is returned as the orphan only when it differs from localId.
        val canonicalId = canonicalOwnedRollingAlbumId(albums) ?: return OwnedRollingCollapse(albums, null)
        val display =
            albums.filterNot { album ->
                album.type == SERVER_ALBUM_TYPE &&
                    album.isOwnedByMe == true &&
                    album.id != canonicalId
            }
        val orphan = canonicalId.takeIf { it != localId }
        return OwnedRollingCollapse(display, orphan)
    }

    /**
     * 本地已有滚动壳 id，但列表中没有对应行时补占位项。
     * 已有自有滚动行时不补本地壳，避免与服务端 id 并存。
     */
    fun mergeLocalShellIfAbsent(
        albums: List<AlbumDto>,
        rollingAlbumId: String,
        familyId: String? = null,
    ): List<AlbumDto> {
        if (rollingAlbumId.isBlank()) return albums
        // An owned rolling row from the server wins over the local shell, and an existing row with
        // the same id is not duplicated.
        if (albums.any { it.type == SERVER_ALBUM_TYPE && it.isOwnedByMe == true }) return albums
        if (albums.any { it.id == rollingAlbumId }) return albums
        val placeholder =
            AlbumDto(
                id = rollingAlbumId,
                familyId = familyId?.takeIf { it.isNotBlank() },
                title = DISPLAY_NAME,
                type = SERVER_ALBUM_TYPE,
                visibility = "private",
                printStatus = "none",
                photoCount = 0,
                printedCount = 0,
                unprintedCount = 0,
                isOwnedByMe = true,
                createdAt = "",
                updatedAt = "",
            )
        // The placeholder goes first, with empty timestamps and zero counts.
        return listOf(placeholder) + albums
    }

    private const val SHARED_OWNER_SEPARATOR = " · "
    private const val OWNED_ROLLING_MISSING_CREATED_AT = "~"

    /**
     * A blank createdAt is replaced by a marker that compares after values starting with a digit
     * or letter, so undated albums lose to dated ones.
     */
    private val createdAtOrder = compareBy<AlbumDto> { it.createdAt.ifBlank { OWNED_ROLLING_MISSING_CREATED_AT } }
    /**
     * Ties on createdAt fall back to id order, keeping the pick deterministic; equal times with
     * ids b and a select a.
     */
    private val ownedRollingOrder = createdAtOrder.thenBy { it.id }
}
