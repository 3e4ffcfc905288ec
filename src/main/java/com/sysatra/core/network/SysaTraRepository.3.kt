package com.sysatra.core.network

import com.sysatra.core.model.AlbumDetailDto
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumMembershipRowDto
import com.sysatra.core.model.AlbumMembershipsResponse
import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.core.model.AlbumPhotoListVisibility
import com.sysatra.core.model.AlbumPhotosPageDto
import com.sysatra.core.model.CreateAlbumRequest
import com.sysatra.core.model.FeedbackMessageRequest
import com.sysatra.core.model.PatchPresentationGroupRequest
import com.sysatra.core.model.PatchPresentationGroupResponse
import com.sysatra.core.model.PublishPersonTagItemDto
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
) {
    // A user without a family gets an empty list instead of an error.
    suspend fun listFamilyAlbums(): List<AlbumDto> = try {
        withFamily { familyId, token ->
            api.listAlbums(bearer(token), familyId).items
        }
    } catch (e: ApiException) {
        // Only the no-family case is absorbed, and any other ApiException still reaches the
        // caller.
        if (e.isNoFamily()) emptyList() else throw e
    }

    suspend fun listMyAlbums(): List<AlbumDto> =
        withAuth { token -> api.listMyAlbums(bearer(token)).items }

    suspend fun listSharedAlbums(): List<AlbumDto> =
        withAuth { token -> api.listSharedAlbums(bearer(token)).items }

    /**
     * This differs from createMyAlbum only in its default visibility, "family" instead of
     * "private". Both reach the same createMyAlbum endpoint.
     */
    suspend fun createAlbum(
        title: String,
        visibility: String = "family",
        type: String = "user",
        initialFingerprintId: String? = null,
        albumId: String? = null,
        personTags: List<PublishPersonTagItemDto>? = null,
    ): AlbumDto = createMyAlbum(
        title = title,
        visibility = visibility,
        type = type,
        initialFingerprintId = initialFingerprintId,
        albumId = albumId,
        personTags = personTags,
    )

    suspend fun createMyAlbum(
        title: String,
        visibility: String = "private",
        type: String = "user",
        initialFingerprintId: String? = null,
        albumId: String? = null,
        personTags: List<PublishPersonTagItemDto>? = null,
    ): AlbumDto =
        withAuth { token ->
            api.createMyAlbum(
                bearer(token),
                CreateAlbumRequest(
                    initialFingerprintId = initialFingerprintId,
                    albumId = albumId,
                    albumTitle = title,
                    albumType = type,
                    albumVisibility = visibility,
                    personTags = personTags,
                ),
            )
        }

    suspend fun getAlbumDetail(
        albumId: String,
        familyId: String? = null,
        viaAlbumAccess: Boolean = false,
        photoVisibility: AlbumPhotoListVisibility = AlbumPhotoListVisibility.Visible,
    ): AlbumDetailDto = withAuth { token ->
        val photoVisibilityQuery = photoVisibility.toQueryParam()
        // Order matters here. viaAlbumAccess wins even when a familyId is also given. A null
        // familyId without album access selects the caller's own album, and only then is the
        // family endpoint used.
        when {
            viaAlbumAccess -> api.getAlbumWithAlbumAccess(bearer(token), albumId, photoVisibility = photoVisibilityQuery)
            familyId == null -> api.getMyAlbumDetail(bearer(token), albumId, photoVisibility = photoVisibilityQuery)
            else -> api.getAlbumDetail(bearer(token), familyId, albumId, photoVisibility = photoVisibilityQuery)
        }
    }

    suspend fun listAlbumPhotos(
        albumId: String,
        cursor: String? = null,
        limit: Int = 60,
        photoVisibility: AlbumPhotoListVisibility = AlbumPhotoListVisibility.Visible,
        viaAlbumAccess: Boolean = false,
        familyId: String? = null,
    ): AlbumPhotosPageDto = withAuth { token ->
        val photoVisibilityQuery = photoVisibility.toQueryParam()
        // This uses the same routing as getAlbumDetail. The cursor is passed through unchanged,
        // and null asks for the first page.
        when {
            viaAlbumAccess -> api.listAlbumPhotosWithAlbumAccess(
                bearer(token),
                albumId,
                cursor,
                limit,
                photoVisibility = photoVisibilityQuery,
            )
            familyId == null -> api.listMyAlbumPhotos(
                bearer(token),
                albumId,
                cursor,
                limit,
                photoVisibility = photoVisibilityQuery,
            )
            else -> {
                api.listAlbumPhotos(bearer(token), familyId, albumId, cursor, limit, photoVisibility = photoVisibilityQuery)
            }
        }
    }

    suspend fun listPresentationGroupMembers(
        albumId: String,
        groupId: Long,
        viaAlbumAccess: Boolean = false,
        familyId: String? = null,
    ): List<AlbumPhotoDto> = withAuth { token ->
        when {
            viaAlbumAccess -> api.listAlbumPresentationGroupMembersWithAlbumAccess(
                bearer(token), albumId, groupId,
            )
            familyId == null -> api.listMyAlbumPresentationGroupMembers(bearer(token), albumId, groupId)
            else -> {
                api.listAlbumPresentationGroupMembers(bearer(token), familyId, albumId, groupId)
            }
        }
    }

    suspend fun patchPresentationGroup(
        albumId: String,
        groupId: Long,
        dissolved: Boolean = true,
        viaAlbumAccess: Boolean = false,
        familyId: String? = null,
    ): PatchPresentationGroupResponse = withAuth { token ->
        val body = PatchPresentationGroupRequest(dissolved = dissolved)
        // This uses the same three-way routing. dissolved defaults to true, so a call that names
        // only the group dissolves it.
        when {
            viaAlbumAccess -> api.patchAlbumPresentationGroupWithAlbumAccess(
                bearer(token), albumId, groupId, body,
            )
            familyId == null -> api.patchMyAlbumPresentationGroup(
                bearer(token),
                albumId,
                groupId,
                body,
            )
            else -> {
                api.patchAlbumPresentationGroup(bearer(token), familyId, albumId, groupId, body)
            }
        }
    }

    // Follows the cursor until the server reports no further page.
    suspend fun listMyAlbumMemberships(
        limit: Int = 500,
    ): List<AlbumMembershipRowDto> = withAuth { token ->
        val out = ArrayList<AlbumMembershipRowDto>()
        var next: String? = null
        // The do-while always sends the first request, with a null cursor. Every page's items are
        // appended, even an empty page, and the whole list is held in memory until the last page
        // arrives.
        do {
            val page = api.listMyAlbumsMemberships(
                bearer(token),
                next,
                limit,
            )
            out.addAll(page.items)
            // A blank cursor ends the loop just as null does, so an empty string from the server
            // is never sent back as the next cursor.
            next = page.nextCursor?.takeIf { it.isNotBlank() }
        } while (next != null)
        out
    }

    /**
     * This fetches a single page, and the caller must pass nextCursor back in.
     * listMyAlbumMemberships does that loop itself.
     */
    suspend fun listMyAlbumMembershipsPage(
        cursor: String? = null,
        limit: Int = 500,
    ): AlbumMembershipsResponse = withAuth { token ->
        api.listMyAlbumsMemberships(
            bearer(token),
            cursor,
            limit,
        )
    }

    suspend fun postFeedbackMessage(
        feedbackId: String,
        body: String,
    ) {
        // The block body discards the response of postFeedbackMessage, so this function returns
        // Unit.
        withAuth { token ->
            api.postFeedbackMessage(
                bearer(token),
                feedbackId,
                FeedbackMessageRequest(body = body),
            )
        }
    }

}
