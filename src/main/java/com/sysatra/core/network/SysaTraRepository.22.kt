package com.sysatra.core.network

import com.sysatra.core.model.AlbumGroupAccessResponseDto
import com.sysatra.core.model.AlbumParticipantDto
import com.sysatra.core.model.AlbumReactionDto
import com.sysatra.core.model.AlbumReactionRequest
import com.sysatra.core.model.SetAlbumGroupAccessRequest
import com.sysatra.core.model.SetAlbumGroupAccessResponseDto
import com.sysatra.core.model.SetParticipantRoleRequest
import com.sysatra.core.model.SetParticipantRoleResponse
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One injected instance is shared, and it keeps no state besides api, so concurrent callers do not
 * interfere here.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
) {

    suspend fun getAlbumGroupAccess(albumId: String): AlbumGroupAccessResponseDto =
        withAuth { token -> api.getAlbumGroupAccess(bearer(token), albumId) }

    /**
     * The role string is wrapped in the request body unchecked; any validation happens on the
     * server side.
     */
    suspend fun setAlbumGroupAccess(albumId: String, groupId: String, role: String): SetAlbumGroupAccessResponseDto =
        withAuth { token -> api.setAlbumGroupAccess(bearer(token), albumId, groupId, SetAlbumGroupAccessRequest(role)) }

    /**
     * A block body throws away whatever withAuth returns, so callers of the remove and reaction
     * methods always get Unit.
     */
    suspend fun removeAlbumGroupAccess(albumId: String, groupId: String) {
        withAuth { token -> api.removeAlbumGroupAccess(bearer(token), albumId, groupId) }
    }

    /**
     * Only the participants list is returned; other fields of the response are dropped.
     */
    suspend fun getAlbumParticipants(albumId: String): List<AlbumParticipantDto> =
        withAuth { token -> api.getAlbumParticipants(bearer(token), albumId).participants }

    suspend fun setAlbumParticipantRole(albumId: String, userId: String, role: String): SetParticipantRoleResponse =
        withAuth { token -> api.setAlbumParticipantRole(bearer(token), albumId, userId, SetParticipantRoleRequest(role)) }

    suspend fun removeAlbumParticipant(albumId: String, userId: String) {
        withAuth { token -> api.removeAlbumParticipant(bearer(token), albumId, userId) }
    }

    suspend fun postAlbumReaction(albumId: String, fingerprintId: String, presetCode: String) {
        withAuth { token -> api.postAlbumReaction(bearer(token), albumId, AlbumReactionRequest(fingerprintId, presetCode)) }
    }

    /**
     * Delete sends the same request body as post, so a reaction is identified by its fingerprint
     * and preset pair, not by an id.
     */
    suspend fun deleteAlbumReaction(albumId: String, fingerprintId: String, presetCode: String) {
        withAuth { token -> api.deleteAlbumReaction(bearer(token), albumId, AlbumReactionRequest(fingerprintId, presetCode)) }
    }

    suspend fun listAlbumReactions(albumId: String): List<AlbumReactionDto> =
        withAuth { token -> api.getAlbumReactions(bearer(token), albumId).reactions }
}
