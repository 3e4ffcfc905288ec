/*
 * Keeps the login session (access and refresh tokens, user id, display name) and the current
 * family summary in one preferences DataStore, and mirrors the latest access token in a volatile
 * field so non-suspending callers can read it. Every write runs inside an edit block. The
 * in-memory copy is refreshed by getAccessToken, saveSession, updateTokens and a successful
 * updateBoundTokens, and it is set to null by clearSession. boundSession and updateBoundTokens act
 * as a compare-and-set pair: take a snapshot, then write new tokens only if the stored values have
 * not changed since.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.model.FamilySummary
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class AuthTokenStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val accessTokenKey = stringPreferencesKey("access_token")
    private val refreshTokenKey = stringPreferencesKey("refresh_token")
    private val userIdKey = stringPreferencesKey("user_id")
    private val displayNameKey = stringPreferencesKey("display_name")
    private val familyIdKey = stringPreferencesKey("family_id")
    private val familyNameKey = stringPreferencesKey("family_name")
    private val familyInviteCodeKey = stringPreferencesKey("family_invite_code")
    /**
     * The member count is stored as text; getFamily parses it with toIntOrNull and falls back to 1
     * when it is missing or unparsable.
     */
    private val familyMemberCountKey = stringPreferencesKey("family_member_count")
    private val familyOwnerIdKey = stringPreferencesKey("family_owner_id")
    private val familyRequireApprovalKey = booleanPreferencesKey("family_require_approval")

    val accessTokenFlow: Flow<String?> = context.sessionDataStore.data.map { prefs ->
        prefs[accessTokenKey]
    }

    /**
     * A blank token counts as logged out as well as a missing one, so an empty stored string gives
     * false.
     */
    val isLoggedInFlow: Flow<Boolean> = accessTokenFlow.map { token ->
        !token.isNullOrBlank()
    }

    /**
     * 内存缓存的最新 accessToken，读取或写入 token 时同步更新，清除会话时置空。
     */
    @Volatile
    private var cachedAccessToken: String? = null

    /**
     * Returns null until one of the cache-updating calls has run, even if the store already holds
     * a token.
     */
    fun peekAccessToken(): String? = cachedAccessToken

    suspend fun getAccessToken(): String? {
        val value = context.sessionDataStore.data.first()[accessTokenKey]
        cachedAccessToken = value
        return value
    }

    suspend fun getRefreshToken(): String? {
        return context.sessionDataStore.data.first()[refreshTokenKey]
    }

    suspend fun saveSession(accessToken: String, refreshToken: String, userId: String, displayName: String?) {
        context.sessionDataStore.edit { prefs ->
            prefs[accessTokenKey] = accessToken
            prefs[refreshTokenKey] = refreshToken
            prefs[userIdKey] = userId
            // A null name is stored as an empty string; getDisplayName turns blank values back
            // into null.
            prefs[displayNameKey] = displayName.orEmpty()
        }
        cachedAccessToken = accessToken
    }

    suspend fun updateTokens(accessToken: String, refreshToken: String) {
        context.sessionDataStore.edit { prefs ->
            prefs[accessTokenKey] = accessToken
            prefs[refreshTokenKey] = refreshToken
        }
        cachedAccessToken = accessToken
    }

    suspend fun saveFamily(family: FamilySummary) {
        context.sessionDataStore.edit { prefs ->
            prefs[familyIdKey] = family.id
            prefs[familyNameKey] = family.name
            prefs[familyInviteCodeKey] = family.inviteCode
            prefs[familyMemberCountKey] = family.memberCount.toString()
            // A null ownerId removes the key, so an owner from a previously saved family cannot
            // carry over.
            family.ownerId?.let { prefs[familyOwnerIdKey] = it } ?: prefs.remove(familyOwnerIdKey)
            prefs[familyRequireApprovalKey] = family.requireApproval
        }
    }

    suspend fun clearFamily() {
        context.sessionDataStore.edit { prefs ->
            prefs.remove(familyIdKey)
            prefs.remove(familyNameKey)
            prefs.remove(familyInviteCodeKey)
            prefs.remove(familyMemberCountKey)
            prefs.remove(familyOwnerIdKey)
            prefs.remove(familyRequireApprovalKey)
        }
    }

    suspend fun getFamily(): FamilySummary? {
        val prefs = context.sessionDataStore.data.first()
        // The family id marks whether a family is saved; without it the result is null even if
        // other family keys remain. Missing fields default to an empty name and invite code, and
        // requireApproval defaults to true.
        val id = prefs[familyIdKey] ?: return null
        return FamilySummary(
            id = id,
            name = prefs[familyNameKey].orEmpty(),
            inviteCode = prefs[familyInviteCodeKey].orEmpty(),
            memberCount = prefs[familyMemberCountKey]?.toIntOrNull() ?: 1,
            ownerId = prefs[familyOwnerIdKey],
            requireApproval = prefs[familyRequireApprovalKey] ?: true,
        )
    }

    /**
     * 会话“绑定标识”：userId 与当前的 accessToken/refreshToken 组合。
     */
    data class BoundSession(val userId: String, val accessToken: String, val refreshToken: String?)

    /**
     * 整体读取当前绑定会话。userId 或 accessToken 缺失即视为“未登录/会话不完整”，返回 null；
     * refreshToken 可以缺失。
     */
    suspend fun boundSession(): BoundSession? {
        val prefs = context.sessionDataStore.data.first()
        val userId = prefs[userIdKey] ?: return null
        val accessToken = prefs[accessTokenKey] ?: return null
        val refreshToken = prefs[refreshTokenKey]
        return BoundSession(userId, accessToken, refreshToken)
    }

    /**
     * 原子地把 accessToken/refreshToken 一起更新为新值，但只有当 userId/refreshToken/accessToken
     * 与 [expected] 三项完全一致时才真正写入。
     * 写入后使内存缓存同步更新。返回是否实际更新。
     */
    suspend fun updateBoundTokens(expected: BoundSession, access: String, refresh: String): Boolean {
        // The flag is set inside the edit block and read only after edit returns, so the cache
        // changes only once the write has completed; if edit throws, the cache keeps its old
        // value.
        var updated = false
        context.sessionDataStore.edit { prefs ->
            val currentUserId = prefs[userIdKey]
            val currentRefresh = prefs[refreshTokenKey]
            val currentAccess = prefs[accessTokenKey]

            // The check uses plain equality, so a null expected refreshToken matches a stored
            // refresh token that is absent. A change to any of the three values since the snapshot
            // skips the write and returns false.
            if (currentUserId == expected.userId &&
                currentRefresh == expected.refreshToken &&
                currentAccess == expected.accessToken
            ) {
                prefs[accessTokenKey] = access
                prefs[refreshTokenKey] = refresh
                updated = true
            }
        }
        if (updated) {
            cachedAccessToken = access
        }
        return updated
    }

    suspend fun getUserId(): String? {
        return context.sessionDataStore.data.first()[userIdKey]
    }

    suspend fun getDisplayName(): String? {
        return context.sessionDataStore.data.first()[displayNameKey]?.takeIf { it.isNotBlank() }
    }

    suspend fun updateDisplayName(displayName: String) {
        context.sessionDataStore.edit { prefs ->
            prefs[displayNameKey] = displayName.trim()
        }
    }

    suspend fun clearSession() {
        // The cache is cleared before the edit, so peekAccessToken returns null even if the write
        // then fails. prefs.clear also removes the saved family.
        cachedAccessToken = null
        context.sessionDataStore.edit { prefs ->
            prefs.clear()
        }
    }
}
