package com.sysatra.feature.people

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonClusterNaming
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.core.datastore.PersonClusterShareStore
import com.sysatra.core.datastore.PersonUnseenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.shared.PersonTagPublisher
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Binds a display name to a face cluster: names it locally, clears confirmed faces
 * from other named people, optionally marks it as the user and pushes it to the server.
 */
@Singleton
class PersonNamingPipeline @Inject constructor(
    private val naming: PersonClusterNaming,
    private val database: SysaTraDatabase,
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val mePersonStore: MePersonStore,
    val shareStore: PersonClusterShareStore,
    private val personTagPublisher: PersonTagPublisher,
    private val unseenStore: PersonUnseenStore,
    private val mutationEpoch: PersonClusterMutationEpoch,
) {
    private val linkDao = database.clusterServerLinkDao()
    private val personClusterDao = database.personClusterDao()
    private val photoFaceDao = database.photoFaceDao()
    /**
     * SupervisorJob keeps one failed sync from cancelling other pending syncs on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun bind(
        clusterId: String,
        displayName: String,
        syncServer: Boolean = true,
        markAsMe: Boolean = false,
    ): Boolean {
        // A name with no effective value returns false before any state changes.
        val trimmed = PersonDisplayName.effective(displayName) ?: return false
        // Baselines are recorded before binding, so they stay in place even when naming.bind
        // refuses.
        unseenStore.ensureBaselines(listOf(trimmed))
        if (!naming.bind(clusterId, trimmed)) return false
        evictConfirmedFacesFromOtherNamedPeople(
            keepClusterIds = setOf(clusterId),
            keepDisplayName = trimmed,
        )
        if (markAsMe) {
            // Without a stored family, markAsMe is skipped silently and bind still succeeds.
            tokenStore.getFamily()?.id?.let { familyId ->
                mePersonStore.setMeDisplayName(trimmed, familyId)
            }
        }
        if (syncServer) {
            // Fire-and-forget: bind returns true before the server push finishes, and sync
            // failures never change its result. Reconciling albums waits for the push in the same
            // coroutine.
            scope.launch {
                syncServerPerson(clusterId, trimmed, markAsMe)
                reconcileOwnedFamilyAlbumsIfPossible()
            }
        }
        return true
    }

    suspend fun unbind(clusterId: String): Boolean = unbind(listOf(clusterId))

    companion object {
        private const val LOCAL_ME_SCOPE = "local"
        private const val TAG = "PersonNaming"
    }
}
