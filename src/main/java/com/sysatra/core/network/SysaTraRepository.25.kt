package com.sysatra.core.network

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AuthSessionResponse
import com.sysatra.core.model.FamilyDto
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.HttpException

@Singleton
class SysaTraRepository @Inject constructor(
    internal val tokenStore: AuthTokenStore,
) {

    private suspend fun persistSession(response: AuthSessionResponse) {
        tokenStore.saveSession(
            response.accessToken,
            response.refreshToken,
            response.user.id,
            response.user.displayName,
        )
        response.family?.let { tokenStore.saveFamily(it.toSummary()) }
    }

    /**
     * Runs the authenticated request and refreshes the access token if the API returns 401.
     */
    private suspend fun <T> withAuth(block: suspend (accessToken: String) -> T): T {
        val accessToken = tokenStore.getAccessToken()
            ?: throw ApiException(
                HttpURLConnection.HTTP_UNAUTHORIZED,
                mapApiErrorBody(null, HttpURLConnection.HTTP_UNAUTHORIZED),
            )

        return try {
            block(accessToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // A suspension response while still signed in is signalled instead of refreshing.
            if (
                AccountSuspension.matchesHttp(e.code(), AccountSuspension.peekHttpExceptionBody(e)) &&
                tokenStore.getAccessToken()?.isNotBlank() == true
            ) {
                AccountSuspensionSignals.mark()
                throw mapHttpException(e)
            }
            if (e.code() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw mapHttpException(e)
            }
            if (!refreshTokensInternal()) {
                throw mapHttpException(e)
            }
            val retryToken = tokenStore.getAccessToken()
                ?: throw ApiException(
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    mapApiErrorBody(null, HttpURLConnection.HTTP_UNAUTHORIZED),
                )
            block(retryToken)
        } catch (e: IOException) {
            throw ApiException(
                408,
                e.message ?: "timeout",
            )
        }
    }

    internal fun mapHttpException(e: HttpException): Exception {
        if (e.code() == 402) {
            return RestorationCreditsException()
        }
        val body = e.response()?.errorBody()?.string()
        return apiExceptionFromHttpBody(e.code(), body)
    }

    private fun resolveArtifactUrl(artifactUrl: String): String {
        val base = "https://api.photo-app.example/v1/".trimEnd('/')
        val path = artifactUrl.trimStart('/')
        return "$base/$path"
    }

    /** [withAuth] plus family-scoped access denied recovery (removed member / local family sync). */
    private suspend fun <T> withFamily(
        block: suspend (familyId: String, accessToken: String) -> T,
    ): T =
        withAuth { accessToken ->
            val familyId = resolveFamilyIdForRequest()
            try {
                block(familyId, accessToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val mapped = asFamilyRouteApiException(e) { mapHttpException(it) } ?: throw e
                if (!mapped.isNotFamilyMember()) throw mapped
                val recoveredFamilyId = refreshedFamilyIdAfterAccessDenied() ?: throw mapped
                if (recoveredFamilyId.isBlank() || recoveredFamilyId == familyId) throw mapped
                try {
                    block(recoveredFamilyId, accessToken)
                } catch (retry: CancellationException) {
                    throw retry
                } catch (retry: HttpException) {
                    throw mapHttpException(retry)
                }
            }
        }

    private suspend fun refreshFamilyMembershipAfterAccessDenied() {
        tokenStore.clearFamily()
        fetchMyFamily()?.let { tokenStore.saveFamily(it.toSummary()) }
    }

}
