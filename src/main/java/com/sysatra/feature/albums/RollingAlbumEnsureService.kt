/*
 * Keeps this device's rolling album id in line with the signed-in account and makes sure a
 * matching private album of type "rolling" exists on the server. The two public ensure methods run
 * under one mutex. Reconciliation lists the user's albums, rotates the id when the account has
 * changed and adopts any rolling album the account already owns. It then decides whether a server
 * shell is needed and creates one, retrying once with a fresh UUID if the id is taken. Whenever
 * the id changes, local membership rows are remapped to the new id before the stored id is
 * replaced.
 */
package com.sysatra.feature.albums

import android.util.Log
import com.sysatra.core.datastore.AlbumCloudSyncScope
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class RollingAlbumEnsureService
@Inject
constructor(
    private val rollingAlbumIdStore: RollingAlbumIdStore,
    private val repository: SysaTraRepository,
    private val authTokenStore: AuthTokenStore,
    private val networkMonitor: NetworkMonitor,
    private val albumCloudSyncScope: AlbumCloudSyncScope,
    private val membershipStore: AlbumMembershipLocalStore,
) {
    // Serializes id rotation, adoption and shell creation across both public ensure methods.
    // Kotlin's Mutex is not reentrant, so nothing called while it is held may lock it again.
    private val ensureMutex = Mutex()

    /**
     * 已登录会话：分配本机 id（若无），在线时对齐服务端 id，并在需要时校验/创建服务端滚动壳。
     * 换号时 id 会轮转。离线时不记录会话账户。
     */
    suspend fun ensureOnSessionReady() {
        ensureMutex.withLock {
            // A blank user id counts as missing. The local id is assigned before the online check,
            // so offline sessions still get an id, but they return at the next check without
            // recording the session user.
            val userId = authTokenStore.getUserId()?.takeIf { it.isNotBlank() }
                ?: return
            if (authTokenStore.getAccessToken().isNullOrBlank()) return
            rollingAlbumIdStore.ensureLocalIdAssigned()
            if (!networkMonitor.currentIsOnline()) return
            // Must run before shouldEnsureServerShell, because reconciliation can replace the
            // cached id that the shell check and shell creation read.
            val ownedOnServer = reconcileLocalRollingIdWithServer(userId)
            if (shouldEnsureServerShell()) {
                ensureRollingAlbumOnServer(ownedOnServer)
            }
            rollingAlbumIdStore.recordSessionUser(userId)
        }
    }

    /** 退出前记录当前账户（无则跳过）；须在退出登录之前调用。 */
    suspend fun recordSessionUserBeforeSignOut(userIdOverride: String? = null) {
        // A non-blank override wins; a blank override falls back to the stored user id.
        val userId = userIdOverride?.takeIf { it.isNotBlank() }
            ?: authTokenStore.getUserId()?.takeIf { it.isNotBlank() }
            ?: return
        rollingAlbumIdStore.recordSessionUser(userId)
    }

    /** 以服务端已存在的 rolling id 为准，并重映射本机本地相册成员行与 id 本身。 */
    suspend fun adoptServerRollingId(canonicalId: String) {
        if (canonicalId.isBlank()) return
        val cached = rollingAlbumIdStore.cachedRollingAlbumId()
        if (cached == canonicalId) return
        // With no cached id there are no local rows to move, so only the new id is stored.
        if (cached.isNotBlank()) {
            membershipStore.remapAlbumId(cached, canonicalId)
        }
        rollingAlbumIdStore.setRollingAlbumId(canonicalId)
    }

    /**
     * 对齐本机 rolling id 与服务端：以账户已有的自有 rolling 相册为准；换号时轮转。
     * @return 服务端是否已有自有 rolling 相册（拉取失败时为 false）
     */
    private suspend fun reconcileLocalRollingIdWithServer(userId: String): Boolean {
        // Any listing failure returns false and skips both rotation and adoption; the caller may
        // then still try to create a shell.
        val items = runCatching { repository.listMyAlbums() }.getOrElse { return false }
        val ownedId = RollingAlbum.canonicalOwnedRollingAlbumId(items)
        val hasOwnedOnServer = ownedId != null
        // Rotation can change the cached id, so the comparison on the next line reads it afresh.
        rollingAlbumIdStore.rotateRollingIdIfAccountSwitched(userId, hasOwnedRollingOnServer = hasOwnedOnServer)
        if (ownedId != null && ownedId != rollingAlbumIdStore.cachedRollingAlbumId()) {
            Log.i(TAG, "reconcile rolling id → server=$ownedId")
            adoptServerRollingId(ownedId)
        }
        return hasOwnedOnServer
    }

    /** 云同步被禁用且滚动相册未与他人共享时，不建服务端壳。 */
    private suspend fun shouldEnsureServerShell(): Boolean {
        val rollingId = rollingAlbumIdStore.cachedRollingAlbumId()
        // A missing visibility becomes an empty string before the sharing check.
        val visibility = membershipStore.albumVisibility(rollingId).orEmpty()
        val sharedWithOthers = AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)
        // Enabled cloud sync always needs a shell; with sync disabled, a shell is needed only when
        // the album is shared with others.
        return when {
            !albumCloudSyncScope.isCloudSyncDisabled() -> true
            sharedWithOthers -> true
            else -> false
        }
    }

    private suspend fun ensureRollingAlbumOnServer(ownedOnServer: Boolean) {
        // If the cached id is blank, one is assigned; if that is still blank, the method returns
        // without calling the server.
        val rollingId = rollingAlbumIdStore.cachedRollingAlbumId()
            .ifBlank { rollingAlbumIdStore.ensureLocalIdAssigned() }
            .ifBlank { return }
        when (val result = createRollingShell(rollingId)) {
            is ShellResult.Created -> {
                // The server may answer with a different id than the one requested, and that
                // returned id is adopted.
                if (result.album.id != rollingId) {
                    adoptServerRollingId(result.album.id)
                }
            }
            ShellResult.IdTaken -> {
                // 本机 id 已被占用：服务端已有自有 rolling 相册时不处理，否则换新的滚动 id 重试，勿采纳服务端他人 id。
                if (ownedOnServer) return
                val newId = UUID.randomUUID().toString()
                Log.i(TAG, "rolling id taken; retry with fresh id=$newId")
                // Rows are moved to the new id before it is stored, so they are not left under the
                // taken id.
                membershipStore.remapAlbumId(rollingId, newId)
                rollingAlbumIdStore.setRollingAlbumId(newId)
                // Only one retry. A second IdTaken or a failure leaves the fresh id stored locally
                // with no shell.
                when (val retry = createRollingShell(newId)) {
                    is ShellResult.Created -> {
                        if (retry.album.id != newId) {
                            adoptServerRollingId(retry.album.id)
                        }
                    }
                    is ShellResult.IdTaken -> Unit
                    is ShellResult.Failed -> Unit
                }
            }
            ShellResult.Failed -> Unit
        }
    }

    /**
     * 若目标是本机滚动相册且需在服务端建壳，先创建并返回可用的 album id。
     */
    suspend fun ensureOwnedRollingShellIfNeeded(
        albumId: String,
        serverType: String? = null,
        isOwnedByMe: Boolean? = null,
    ): String {
        val target = albumId
        return ensureMutex.withLock {
            val rolling = rollingAlbumIdStore.cachedRollingAlbumId()
            // Returns the input id unchanged when the album is not an eligible rolling shell, the
            // device is offline or there is no access token.
            if (!RollingAlbum.shouldAdoptOwnedRollingShell(
                    target,
                    rolling,
                    serverType,
                    isOwnedByMe,
                ) ||
                !networkMonitor.currentIsOnline() ||
                authTokenStore.getAccessToken().isNullOrBlank()
            ) {
                return target
            }
            rollingAlbumIdStore.ensureLocalIdAssigned()
            // Passing false means an IdTaken result always leads to the single retry with a fresh
            // id.
            ensureRollingAlbumOnServer(ownedOnServer = false)
            val after = rollingAlbumIdStore.cachedRollingAlbumId()
                .ifBlank { return target }
            // For example, if the target is "a" and shell creation ends with cached id "b", rows
            // for "a" are remapped to "b" and "b" is returned.
            if (target != after) {
                membershipStore.remapAlbumId(target, after)
            }
            return after
        }
    }

    private suspend fun createRollingShell(albumId: String): ShellResult =
        try {
            val dto = repository.createAlbum(
                title = "滚动相册",
                visibility = VISIBILITY_PRIVATE,
                type = "rolling",
                albumId = albumId,
            )
            ShellResult.Created(dto)
        } catch (error: ApiException) {
            when {
                // Only a 403 whose message contains the taken-id phrase (ignoring case) counts as
                // IdTaken; any other API error is Failed.
                error.code == HTTP_FORBIDDEN &&
                    (error.message ?: "").contains(ALBUM_ID_TAKEN, ignoreCase = true) -> {
                    ShellResult.IdTaken
                }
                else -> {
                    Log.i(
                        TAG,
                        "ensure rolling shell failed code=${error.code}",
                    )
                    ShellResult.Failed
                }
            }
        } catch (error: Exception) {
            Log.i(TAG, "ensure rolling shell failed ${error.javaClass.simpleName}")
            ShellResult.Failed
        }

    // The three outcomes of one create call, which ensureRollingAlbumOnServer branches on.
    private sealed class ShellResult {
        data class Created(val album: AlbumDto) : ShellResult()

        data object IdTaken : ShellResult()

        data object Failed : ShellResult()
    }

    private companion object {
        const val TAG = "rolling.album"
        const val VISIBILITY_PRIVATE = "private"
        const val HTTP_FORBIDDEN = 403
        const val ALBUM_ID_TAKEN = "album id taken"
    }
}
