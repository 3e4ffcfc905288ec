package com.sysatra.core.network

import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * Tries the family-scoped call first when [familyId] is set; falls back to [albumAccessCall] when the family
 * route fails with an [ApiException].
 * When that failure means "not a family member", refreshes via [refreshStaleFamilyId] once and retries the
 * family call when the id changed.
 */
suspend fun <T> familyThenAlbumAccess(
    viaAlbumAccess: Boolean,
    familyId: String?,
    mapHttp: (HttpException) -> Exception,
    refreshStaleFamilyId: suspend () -> String?,
    familyCall: suspend (String) -> T,
    albumAccessCall: suspend () -> T,
): T {
    if (viaAlbumAccess) return albumAccessCall()
    val fid = familyId?.takeIf { it.isNotBlank() } ?: return albumAccessCall()
    try {
        return familyCall(fid)
    } catch (e: CancellationException) {
        // Rethrown first so coroutine cancellation propagates instead of being caught below and
        // turned into a fallback call.
        throw e
    } catch (e: Exception) {
        // Failures that are neither ApiException nor HttpException propagate rather than falling
        // back.
        val fromHttp = e.asFamilyRouteApiException(mapHttp) ?: throw e
        if (!fromHttp.isNotFamilyMember) return albumAccessCall()
        // A blank or unchanged id means the refresh gave nothing new, so the family call is not
        // retried.
        val latest = refreshStaleFamilyId()?.takeIf { it.isNotBlank() && it != fid }
        if (latest != null) {
            return try {
                familyCall(latest)
            } catch (e2: CancellationException) {
                throw e2
            } catch (_: Exception) {
                // Any retry failure falls back without a second refresh.
                albumAccessCall()
            }
        }
        return albumAccessCall()
    }
}

/** Maps HTTP failures through [mapHttp]; a mapped result that is not an [ApiException] is thrown. */
fun Exception.asFamilyRouteApiException(mapHttp: (HttpException) -> Exception): ApiException? = when (this) {
    is ApiException -> this
    is HttpException -> mapHttp(this).let { it as? ApiException ?: throw it }
    else -> null
}
