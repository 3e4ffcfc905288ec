package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Use only this delegate; two active DataStores on one file throw.
 */
internal val Context.rollingAlbumIdDataStore: DataStore<Preferences> by preferencesDataStore(
    name = RollingAlbumIdStorage.fileName,
)

/**
 * Rolling album id is generated locally as a random UUID. After an account switch without an owned
 * rolling album on the server, a new UUID is rotated in.
 */
@Singleton
class RollingAlbumIdStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val mutex = Mutex()

    private var diskLoaded = false

    private var memoryRollingId: String? = null

    private var memoryLastUserId: String? = null

    /**
     * Reads memory without the mutex, so this returns an empty string until some locked call has
     * loaded or assigned an id.
     */
    fun cachedRollingAlbumId(): String = memoryRollingId.orEmpty()

    suspend fun ensureLocalIdAssigned(): String = mutex.withLock {
        ensureLoadedFromDiskLocked()
        if (memoryRollingId.isNullOrBlank()) {
            persistRollingIdLocked(UUID.randomUUID().toString())
        }
        memoryRollingId ?: ""
    }

    suspend fun setRollingAlbumId(id: String) = mutex.withLock {
        ensureLoadedFromDiskLocked()
        persistRollingIdLocked(id)
    }

    /**
     * @param hasOwnedRollingOnServer when false and [memoryLastUserId] is set and differs from [userId],
     *   rotate the local rolling album id. When true, nothing is rotated.
     * @return whether the id was rotated
     */
    suspend fun rotateRollingIdIfAccountSwitched(
        userId: String,
        hasOwnedRollingOnServer: Boolean,
    ): Boolean = mutex.withLock {
        ensureLoadedFromDiskLocked()
        // A server-owned rolling album keeps the local id even across an account switch.
        if (hasOwnedRollingOnServer) return false
        val last = memoryLastUserId
        // No rotation when no user has been recorded yet, or for the same user. Call this before
        // recordSessionUser for the new user, or last already equals userId and nothing rotates.
        if (!last.isNullOrBlank() && last != userId) {
            persistRollingIdLocked(UUID.randomUUID().toString())
            true
        } else {
            false
        }
    }

    suspend fun recordSessionUser(userId: String) = mutex.withLock {
        ensureLoadedFromDiskLocked()
        memoryLastUserId = userId
        context.rollingAlbumIdDataStore.edit { it[RollingAlbumIdKeys.lastSessionUserId] = userId }
    }

    /**
     * Callers must hold mutex.
     */
    private suspend fun ensureLoadedFromDiskLocked() {
        // Disk is read once per instance; after that, values come from memory only.
        if (diskLoaded) return
        val prefs = context.rollingAlbumIdDataStore.data.first()
        memoryRollingId = prefs[RollingAlbumIdKeys.rollingAlbumId]
        memoryLastUserId = prefs[RollingAlbumIdKeys.lastSessionUserId]
        diskLoaded = true
    }

    private suspend fun persistRollingIdLocked(id: String) {
        memoryRollingId = id
        diskLoaded = true
        context.rollingAlbumIdDataStore.edit { it[RollingAlbumIdKeys.rollingAlbumId] = id }
    }
}
