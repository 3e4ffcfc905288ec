package com.sysatra.feature.people

import android.util.Log
import com.sysatra.core.database.ClusterServerLinkDao
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.PersonClusterShareStore
import com.sysatra.core.network.SysaTraRepository
import kotlinx.coroutines.flow.Flow
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PersonNamingPipeline @Inject constructor(
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val shareStore: PersonClusterShareStore,
    private val linkDao: ClusterServerLinkDao,
    private val personClusterDao: PersonClusterDao,
) {

    // Flow that emits whenever any cluster's shared-with-family state changes.
    internal fun getSharingChanges(): Flow<Unit> = shareStore.getChanges()

    // The set of cluster ids the active family has shared, read from the local
    // shared-cluster store. Falls back to the "local" family when no family is known.
    internal suspend fun sharedClusterIds(): Set<String> {
        val family = tokenStore.getFamily()
        // A blank family id is treated the same as having no family.
        val familyId = family?.id?.takeIf { it.isNotBlank() } ?: "local"
        return shareStore.sharedClusterIds(familyId)
    }

    // Whether any visible face cluster whose effective name matches [displayName]
    // is shared with the family.
    suspend fun isSharedWithFamily(displayName: String): Boolean {
        val effectiveName = PersonDisplayName.effective(displayName) ?: return false
        val family = tokenStore.getFamily()
        val familyId = family?.id?.takeIf { it.isNotBlank() } ?: "local"
        val clusterIds = personClusterDao.getVisible()
            .filter { PersonDisplayName.effective(it.displayName)?.equals(effectiveName, ignoreCase = true) == true }
            .map { it.clusterId }
        // Skips reading the share store when no visible cluster carries this name.
        if (clusterIds.isEmpty()) return false
        val sharedIds = shareStore.sharedClusterIds(familyId)
        // Returns true if any one matching cluster is shared. A person split across several
        // clusters counts as shared even when only some of them are.
        return clusterIds.any { it in sharedIds }
    }

    // Shares or unshares every visible cluster matching [displayName] with the family.
    // The change is applied locally and mirrored to the server only when both a family id
    // and an access token are available.
    suspend fun setSharedWithFamily(displayName: String, shared: Boolean): PersonShareToggle.Result {
        // A name with no effective form reports NoClusters without touching any store.
        val effectiveName = PersonDisplayName.effective(displayName)
            ?: return PersonShareToggle.Result(false, PersonShareToggle.Result.Kind.NoClusters)
        // Capture the matching cluster ids at toggle time.
        val clusterIds = personClusterDao.getVisible()
            .filter { PersonDisplayName.effective(it.displayName)?.equals(effectiveName, ignoreCase = true) == true }
            .map { it.clusterId }
        val family = tokenStore.getFamily()
        val serverFamilyId = family?.id?.takeIf { it.isNotBlank() }
        val accessToken = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
        // Local share state is keyed by "local" when there is no server family. The persist step
        // still receives the nullable serverFamilyId.
        val familyId = serverFamilyId ?: "local"
        val persist = PersonSharePeoplePersist(repository, linkDao)
        // Server mirroring needs both a non-blank family id and a non-blank access token. If
        // either is missing, PersonShareToggle is told there is no upload context.
        val hasUploadContext = serverFamilyId != null && accessToken != null
        val result = PersonShareToggle.apply(
            shared = shared,
            clusterIds = clusterIds,
            hasUploadContext = hasUploadContext,
            applyLocally = { share -> shareStore.setShared(familyId, clusterIds, share) },
            persistShares = {
                persist.persist(
                    share = shared,
                    clusterIds = clusterIds,
                    familyId = serverFamilyId,
                    name = effectiveName,
                )
            },
            reconcileOwned = { reconcileOwnedFamilyAlbumsIfPossible() },
        )
        // A rollback is only logged here; the caller still receives the result.
        if (result.kind == PersonShareToggle.Result.Kind.RolledBack) {
            Log.e("PersonNaming", "setSharedWithFamily rolled back shared=$shared name=$effectiveName")
        }
        return result
    }

}
