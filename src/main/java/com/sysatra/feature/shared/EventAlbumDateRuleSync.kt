/*
 * Fetches the server's event album date rules for the bound account and passes each one to a
 * caller-supplied apply callback. It then pushes locally pending rule edits and applies whatever
 * the server returns for them. Nothing runs unless the access token's subject matches the bound
 * user id and the settings store belongs to that account. A 401 on the first listing causes one
 * token refresh, and the resulting token is reused for every later write. The result holds the
 * album ids whose apply call returned true, and any failure ends the run with whatever was applied
 * so far.
 */
package com.sysatra.feature.shared

import android.util.Base64
import android.util.Log
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.RefreshTokenRequest
import com.sysatra.core.network.EventAlbumDateRule
import com.sysatra.core.network.EventAlbumDateRuleWrite
import com.sysatra.core.network.SysaTraApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import retrofit2.HttpException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class EventAlbumDateRuleSync @Inject constructor(
    private val api: SysaTraApi,
    private val tokens: AuthTokenStore,
    private val store: EventAlbumAutoCollectSettingsStore
) {
    /**
     * Serializes whole sync runs so two callers never interleave their reads and writes against
     * the same store.
     */
    private val mutex = Mutex()

    /**
     * apply gets the user id, the rule and the current local entry, and its true result marks that
     * album as applied.
     */
    suspend fun sync(
        apply: suspend (String, EventAlbumDateRule, EventAlbumAutoCollectSettingsStore.Entry?) -> Boolean
    ): Set<String> {
        val appliedAlbumIds = linkedSetOf<String>()
        mutex.withLock {
            val binding = tokens.boundSession() ?: return emptySet()
            val userId = binding.userId
            // If the token's sub claim differs from the bound user id, or the store is not this
            // account's, the result is empty.
            if (subject(binding.accessToken) != userId || !store.isAccount(userId)) return emptySet()
            try {
                var accessToken = binding.accessToken
                val rules = try {
                    api.listEventAlbumDateRules("Bearer $accessToken").settings
                } catch (error: HttpException) {
                    val refreshToken = binding.refreshToken
                    // Only a 401 with a usable refresh token is retried, and any other HTTP error
                    // falls through to the outer catch and is logged.
                    if (error.code() != 401 || refreshToken.isNullOrBlank()) throw error
                    val refreshed = api.refresh(RefreshTokenRequest(refreshToken))
                    // A refreshed token for a different subject ends the run before it is stored.
                    if (subject(refreshed.accessToken) != userId) return appliedAlbumIds
                    if (!tokens.updateBoundTokens(binding, refreshed.accessToken, refreshed.refreshToken)) {
                        return appliedAlbumIds
                    }
                    accessToken = refreshed.accessToken
                    api.listEventAlbumDateRules("Bearer $accessToken").settings
                }
                // Stop if the signed-in account changed while the request was running.
                if (tokens.getUserId() != userId) return appliedAlbumIds
                rules.forEach { rule ->
                    val current = store.entry(rule.albumId, userId)
                    // A rule from the server is skipped while a local edit is pending, so an
                    // unsent edit is not overwritten by server state.
                    if (current?.pendingWrite == null && apply(userId, rule, current)) {
                        appliedAlbumIds += rule.albumId
                    }
                }
                // Second pass, over every album with a pending write, rereading each entry because
                // the first pass may have changed it.
                store.allAlbumIds()
                    .filter { store.entry(it, userId)?.pendingWrite != null }
                    .forEach { albumId ->
                        if (tokens.getUserId() != userId) return appliedAlbumIds
                        runCatching { UUID.fromString(albumId) }.getOrNull() ?: return@forEach
                        val current = store.entry(albumId, userId) ?: return@forEach
                        // Entries that still await confirmation stay local.
                        if (current.needsConfirmation) return@forEach
                        val settings = current.settings
                        // A window is sent only when both ends are set and ordered, so start 5000
                        // and end 1000 send null for both.
                        val hasWindow = settings.windowStartEpochMs != null &&
                            settings.windowEndEpochMs != null &&
                            settings.windowStartEpochMs <= settings.windowEndEpochMs
                        val returned = try {
                            // The pending revision doubles as the mutation id for the write.
                            val revision = current.pendingWrite ?: return@forEach
                            val write = EventAlbumDateRuleWrite(
                                isEnabled = settings.isEnabled,
                                windowStartMs = settings.windowStartEpochMs.takeIf { hasWindow },
                                windowEndMs = settings.windowEndEpochMs.takeIf { hasWindow },
                                ifMissing = current.pendingIfMissing,
                                mutationId = revision
                            )
                            api.putEventAlbumDateRule("Bearer $accessToken", albumId, write)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            Log.d("FNDateRuleSync", "Date rule write deferred")
                            return@forEach
                        }
                        if (tokens.getUserId() != userId) return appliedAlbumIds
                        // The response is applied only when it echoes the same album id.
                        if (returned.albumId == albumId && apply(userId, returned, current)) {
                            appliedAlbumIds += albumId
                        }
                    }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Log.d("FNDateRuleSync", "Date rule sync deferred")
            }
        }
        return appliedAlbumIds
    }

    /**
     * Base64url-decodes the second dot-separated segment as JSON and returns a non-blank sub, or
     * null on any failure such as a missing segment.
     */
    private fun subject(token: String): String? = runCatching {
        val payload = token.split(".")[1]
        JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
            .optString("sub")
            .takeIf { it.isNotBlank() }
    }.getOrNull()
}
