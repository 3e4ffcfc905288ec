/*
 * Suspending data contract for shared albums: list albums, get one album's detail, and create,
 * answer and cancel original-file requests. SharedAlbumModule binds it to
 * SharedAlbumRepositoryImpl, and SharedAlbumLocalWipe calls cancelPendingForAlbum while it purges
 * an album.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.CreateOriginalRequestBody
import com.sysatra.core.model.CreateOriginalRequestResponse
import com.sysatra.core.model.OriginalRequestsFixture
import com.sysatra.core.model.RespondOriginalRequestBody
import com.sysatra.core.model.RespondOriginalRequestResponse
import com.sysatra.core.model.SharedAlbumDetailDto
import com.sysatra.core.model.SharedAlbumListFixture
import com.sysatra.core.network.ApiException

interface SharedAlbumRepository {
    suspend fun listSharedAlbums(): SharedAlbumListFixture
    suspend fun getSharedAlbumDetail(albumId: String): SharedAlbumDetailDto
    /**
     * When no role is given, requests are listed for the "photographer" role.
     */
    suspend fun listOriginalRequests(role: String = "photographer"): OriginalRequestsFixture
    /**
     * Only this method declares ApiException, so Java callers see it as a checked exception here
     * alone.
     */
    @Throws(ApiException::class)
    suspend fun createOriginalRequest(body: CreateOriginalRequestBody): CreateOriginalRequestResponse
    suspend fun respondToRequest(requestId: String, body: RespondOriginalRequestBody): RespondOriginalRequestResponse
    suspend fun cancelSentRequest(requestId: String)
    /**
     * Cancels by album rather than by request id, which lets the local wipe clear an album's
     * pending requests in one call.
     */
    suspend fun cancelPendingForAlbum(albumId: String)
}
