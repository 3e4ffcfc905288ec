/*
 * Decides whether an album shell is created on the server, and whether an album still needs server
 * authority while sync is off. In each check that takes a visibility, shared-with-others
 * visibility returns true before any sync setting is looked at.
 */
package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumPoliciesDefaults
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Shell / visibility policy when cloud sync is disabled.
 */
@Singleton
class AlbumCloudSyncScope @Inject constructor(
    private val preferenceStore: AlbumCloudSyncPreferenceStore
) {
    suspend fun isCloudSyncDisabled(): Boolean = !preferenceStore.isEnabled()

    /**
     * Instance form reads the stored preference, while the companion form takes the sync flag as
     * an argument.
     */
    suspend fun shouldCreateAlbumShellOnServer(visibility: String): Boolean {
        if (AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)) return true
        return !isCloudSyncDisabled()
    }

    companion object {
        fun shouldCreateAlbumShellOnServer(
            visibility: String,
            cloudSyncEnabled: Boolean,
            useMockAPI: Boolean = false
        ): Boolean {
            if (AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)) return true
            // Mock mode wins over disabled sync: a non-shared album with cloudSyncEnabled=false
            // gives false, but gives true once useMockAPI is true.
            return when {
                useMockAPI -> true
                !cloudSyncEnabled -> false
                else -> true
            }
        }

        /** When sync is off, still reconcile peer-shared albums that need server authority. */
        fun needsServerAuthorityWhenSyncOff(
            visibility: String,
            isOwnedByMe: Boolean,
            hasGrantBasedSharedAccess: Boolean
        ): Boolean {
            if (AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)) return true
            if (!isOwnedByMe && hasGrantBasedSharedAccess) return true
            return false
        }
    }
}
