/*
 * Builds a spec of a text resource, audience labels and format arguments for the line under an
 * album's title. forAlbum sends albums whose sharing the caller can manage to the audience line
 * and sends the rest to the guest line, which returns null for albums not shared with anyone.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes
import com.sysatra.core.model.AlbumAudienceSummary
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.model.hasGrantBasedSharedAccess
import com.sysatra.core.model.hasGroupAudience

import java.util.Locale

/**
 * Resolves the relationship line shown for an album: the audience for owners,
 * the owner and access level for guests.
 */
internal object AlbumDetailRelationshipLine {

    /**
     * The renderer substitutes this label when an owner-name argument is blank.
     */
    @StringRes
    fun ownerFallbackRes(): Int = R.string.albums_visibility_family

    fun forAlbum(album: AlbumDto): AlbumRelationshipLineSpec? = when {
        album.canManageSharing() -> ownerVisibilityLine(album)
        else -> sharedRelationshipLine(album)
    }

    fun ownerVisibilityLine(album: AlbumDto): AlbumRelationshipLineSpec {
        val audienceResIds = resolveVisibleAudienceResIds(album)
        // An album with no audience gets the only-me label instead of an empty join.
        return if (audienceResIds.isEmpty()) {
            AlbumRelationshipLineSpec(R.string.albums_visibility_only_me)
        } else {
            AlbumRelationshipLineSpec(
                textRes = R.string.albums_owner_visibility_line,
                audienceResIds = audienceResIds,
            )
        }
    }

    /**
     * Audience labels from the album's audience summary, falling back to its persisted visibility.
     */
    fun resolveVisibleAudienceResIds(album: AlbumDto): List<Int> {
        val summary = album.audienceSummary
        // A summary that reports an audience wins. Otherwise the stored visibility string decides,
        // compared case-insensitively, so "FRIENDS" gives the friends label.
        if (summary != null && summary.hasAudience) {
            return audienceResIds(summary)
        }
        // Unknown values yield no labels, so the owner line falls back to only-me. A private album
        // counts only when it has a group audience.
        return when (album.visibility.lowercase(Locale.ROOT)) {
            "family" -> listOf(R.string.albums_visibility_family)
            "friends" -> listOf(R.string.albums_visibility_friends)
            "private" ->
                if (album.hasGroupAudience()) {
                    listOf(R.string.album_sharing_target_groups)
                } else {
                    emptyList()
                }
            else -> emptyList()
        }
    }

    /**
     * Labels are added in a fixed order: family, groups, friends. A summary with family and two
     * friends gives family, then friends.
     */
    private fun audienceResIds(summary: AlbumAudienceSummary): List<Int> = buildList {
        if (summary.sharedWithFamily) add(R.string.albums_visibility_family)
        if (summary.customGroupCount > 0) add(R.string.album_sharing_target_groups)
        if (summary.friendCount > 0) add(R.string.albums_visibility_friends)
    }

    /**
     * This is true only for albums the caller can't manage that are shared by visibility, by a
     * grant, or by a summary with an audience.
     */
    private val AlbumDto.isGuestSharedAlbum: Boolean
        get() =
            !canManageSharing() &&
                (AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility) ||
                    hasGrantBasedSharedAccess() ||
                    (audienceSummary?.hasAudience == true))

    fun sharedRelationshipLine(album: AlbumDto): AlbumRelationshipLineSpec? {
        if (!album.isGuestSharedAlbum) return null

        val ownerName = resolveOwnerDisplayName(album)
        val textRes =
            if (album.effectiveCanContribute()) {
                R.string.album_detail_relationship_shared_contributor
            } else {
                R.string.album_detail_relationship_shared_viewer
            }
        return AlbumRelationshipLineSpec(textRes = textRes, args = listOf(ownerName))
    }

    /**
     * A blank owner name falls back to the owner parsed from the title, and then to an empty
     * string.
     */
    fun resolveOwnerDisplayName(album: AlbumDto): String =
        album.ownerDisplayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: RollingAlbum.parseOwnerFromSharedDisplayTitle(album.title).orEmpty()
}
