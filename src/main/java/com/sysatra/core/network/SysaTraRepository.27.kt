package com.sysatra.core.network

import android.util.Log
import com.sysatra.core.datastore.AuthSessionEventStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.RefreshTokenRequest
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * Single data layer: remote API + local token preferences. Refresh is mutex-protected.
 */
@Singleton
class SysaTraRepository internal constructor(
    internal val api: SysaTraApi,
    internal val tokenStore: AuthTokenStore,
    private val sessionEventStore: AuthSessionEventStore,
    private val refreshMutex: Mutex,
) {
    /**
     * Single refresh probe for app-shell suspension routing. **No UI calls here.**
     */
    suspend fun probeAccountSuspension(): AccountSuspensionProbe {
        // Holding refreshMutex keeps this probe from spending the refresh token while another
        // holder of the same lock refreshes.
        refreshMutex.withLock {
            val rt = tokenStore.getRefreshToken().orEmpty()
            // Without a refresh token there is nothing to probe, so no network call is made.
            if (rt.isBlank()) {
                return AccountSuspensionProbe.Inconclusive
            }
            return try {
                val response = api.refresh(RefreshTokenRequest(rt))
                tokenStore.updateTokens(response.accessToken, response.refreshToken)
                AccountSuspensionSignals.clear()
                AccountSuspensionProbe.Restored
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val outcome = AccountSuspension.probeOutcome(e)
                when (outcome) {
                    AccountSuspensionProbe.StillSuspended -> {
                        // Suspension is only marked while an access token still exists.
                        val access = tokenStore.getAccessToken().orEmpty()
                        if (access.isNotBlank()) {
                            AccountSuspensionSignals.mark()
                        }
                    }
                    AccountSuspensionProbe.SessionInvalid -> {
                        clearSessionLogged("suspension_probe_token_revoked", e)
                        // The session is gone, so no suspension signal should remain.
                        AccountSuspensionSignals.clear()
                    }
                    else -> Unit
                }
                outcome
            }
        }
    }

    private suspend fun clearSessionLogged(reason: String, error: Throwable? = null) {
        val summary = error?.let { authFailureSummary(it) }.orEmpty()
        val userId = tokenStore.getUserId()
        Log.w(
            "FNAuthSession",
            "clearSession reason=$reason userId=${userId ?: ""}${if (summary.isNotEmpty()) " $summary" else ""}",
        )
        // A failure to record the event must not stop the tokens from being cleared.
        runCatching { sessionEventStore.recordClear(reason, summary, userId) }
        tokenStore.clearSession()
    }

    private fun authFailureSummary(error: Throwable): String {
        val visited = linkedSetOf<Throwable>()
        var cur: Throwable? = error
        // The visited set ends the walk if the cause chain loops back on itself.
        while (cur != null && visited.add(cur)) {
            when (cur) {
                is HttpException -> {
                    // Reading the error body can throw; the summary then shows an empty body.
                    val body = runCatching { cur.response()?.errorBody()?.string() }.getOrNull()
                    return "http=${cur.code()} body=${body?.take(200).orEmpty()}"
                }
                is ApiException -> return "api=${cur.code} msg=${cur.message}"
                else -> cur = cur.cause
            }
        }
        // Fallback when no HTTP or API error appears anywhere in the cause chain.
        return "${error.javaClass.simpleName}:${error.message}"
    }

    fun bearer(token: String) = "Bearer $token"

    companion object
}
