/*
 * Clears stored fingerprint ids from local assets and album memberships when a user's namespace
 * marker differs from the current ContentFingerprintId namespace. It then records the current
 * namespace so later runs skip the work.
 */
package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.common.ContentFingerprintId
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.ContentIdentityNamespaceStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ContentIdentityNamespaceMigration @Inject constructor(
    private val database: SysaTraDatabase,
    private val membershipStore: AlbumMembershipLocalStore,
    private val namespaceStore: ContentIdentityNamespaceStore,
) {
    suspend fun runIfNeeded(userId: String): Boolean {
        val safeUserId = userId.trim()
        // Blank or whitespace-only ids return false without touching any store.
        if (safeUserId.isEmpty()) return false
        val expected = ContentFingerprintId.namespace.toString().lowercase()
        if (namespaceStore.marker(safeUserId) == expected) return false

        val clearedAssets = database.localAssetDao().clearAllFingerprintIds()
        val clearedMemberships = membershipStore.clearAllFingerprintIds()
        // The marker is written only after both clears succeed, so an exception in either keeps
        // the old marker and the next call retries.
        namespaceStore.writeMarker(safeUserId, expected)
        Log.i(TAG, "content_identity_namespace_invalidated assets=$clearedAssets memberships=$clearedMemberships")
        return true
    }

    private companion object {
        const val TAG = "ContentIdentity"
    }
}
