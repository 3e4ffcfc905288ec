package com.sysatra.core.database

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Mutations for [PersonClusterEntity.displayName] / [PersonClusterEntity.tier] / [PersonClusterEntity.userConfirmed].
 */
@Singleton
class PersonClusterNaming @Inject constructor(
    database: SysaTraDatabase,
) {
    private val clusterDao = database.personClusterDao()

    /**
     * Names a cluster, marking it confident and user-confirmed. Returns `false` when [displayName] is
     * blank / whitespace-only, [clusterId] is blank, or the cluster does not exist.
     */
    suspend fun bind(clusterId: String, displayName: String?): Boolean {
        // The trimmed name is stored, so " Ann " is saved as "Ann"; a blank name is rejected
        // before the id is checked.
        val effective = PersonDisplayName.effective(displayName) ?: return false
        if (clusterId.isBlank()) return false
        // No row is created for an unknown id; the existing row is copied, so faceCount, isHidden
        // and the centroid stay unchanged.
        val existing = clusterDao.getById(clusterId) ?: return false
        clusterDao.upsert(
            existing.copy(
                displayName = effective,
                tier = "confident",
                userConfirmed = true,
            ),
        )
        return true
    }

    /**
     * Clears display name and the user-confirmed flag; the tier is left unchanged.
     */
    suspend fun unbind(clusterId: String): Boolean {
        // A blank id is not rejected here; it returns false only when no row matches.
        val existing = clusterDao.getById(clusterId) ?: return false
        clusterDao.upsert(
            existing.copy(
                displayName = null,
                userConfirmed = false,
            ),
        )
        return true
    }
}
