package com.sysatra.core.network

import android.util.Log
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.FamilyDto
import com.sysatra.core.model.RefreshTokenRequest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class SysaTraRepository @Inject constructor(
    internal val api: SysaTraApi,
    internal val tokenStore: AuthTokenStore,
) {
    // Serializes token refreshes so only one runs at a time.
    private val refreshMutex = Mutex()

    /**
     * Null when no family is stored after the refresh.
     */
    internal suspend fun refreshedFamilyIdAfterAccessDenied(): String? {
        refreshFamilyMembershipAfterAccessDenied()
        return tokenStore.getFamily()?.id
    }

    /** Prefer the cached family id; otherwise fetch the family and cache it. */
    private suspend fun resolveFamilyIdForRequest(): String? {
        val cached = tokenStore.getFamily()?.id
        if (cached != null) return cached
        // A missing remote family throws instead of returning null, and nothing is cached.
        val remote = fetchMyFamily()
            ?: throw ApiException(400, "No family")
        tokenStore.saveFamily(remote.toSummary())
        return remote.id
    }

    private suspend fun refreshTokensInternal(): Boolean {
        refreshMutex.withLock {
            // Read inside the lock, so a caller that waited sends the refresh token saved by the
            // refresh before it.
            val refresh = tokenStore.getRefreshToken()
            // A blank token ends the session without a network call.
            if (refresh.isNullOrBlank()) {
                clearSessionLogged("refresh_token_blank")
                return false
            }
            return try {
                val dto = api.refresh(RefreshTokenRequest(refreshToken = refresh))
                tokenStore.updateTokens(dto.accessToken, dto.refreshToken)
                true
            } catch (e: Exception) {
                // Suspension is flagged only while an access token is still stored, so a failure
                // after the session is already cleared raises no signal.
                if (AccountSuspension.matchesThrowable(e) && !tokenStore.getAccessToken().isNullOrBlank()) {
                    AccountSuspensionSignals.mark()
                }
                // Only a definitive refresh rejection clears the session; otherwise the session is kept.
                if (AuthRefreshSessionPolicy.shouldClearSessionOnRefreshFailure(e)) {
                    clearSessionLogged("refresh_rejected", e)
                } else {
                    Log.w("FNAuthSession", "refresh failed but session kept: ${authFailureSummary(e)}")
                }
                false
            }
        }
    }

}
