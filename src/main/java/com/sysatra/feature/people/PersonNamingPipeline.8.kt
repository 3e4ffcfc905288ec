package com.sysatra.feature.people

import com.sysatra.core.database.ClusterServerLinkDao
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.MePersonStore
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Rules for marking a named person group as the current user ("me"). The
 * anchor of cluster identity is the server person id linked to a cluster.
 *
 * Per-family scoped to match MePersonStore. Without a family id it falls back
 * to the "local" scope.
 */
@Singleton
class PersonNamingPipeline @Inject constructor(
    private val tokenStore: AuthTokenStore,
    private val mePersonStore: MePersonStore,
    private val linkDao: ClusterServerLinkDao,
) {
    data class SetMeResult(val applied: Boolean, val showHintToast: Boolean)

    /**
     * Returns applied = false only when no non-blank id is found; nothing is written then.
     */
    suspend fun setMe(group: NamedGroup, set: Boolean): SetMeResult {
        val scopeId = meScopeId()
        /**
         * Unsetting clears both values whatever group is passed.
         */
        if (!set) {
            mePersonStore.setMePersonId(null, scopeId)
            mePersonStore.setMeDisplayName(null, scopeId)
            return SetMeResult(applied = true, showHintToast = false)
        }
        // Prefer a linked server person id; fall back to the representative cluster id.
        val personId = group.clusterIds.firstNotNullOfOrNull { cid ->
            linkDao.getServerPersonId(scopeId, cid)?.takeIf { it.isNotBlank() }
        } ?: group.representativeClusterId.takeIf { it.isNotBlank() }
            ?: return SetMeResult(applied = false, showHintToast = false)
        mePersonStore.setMePersonId(personId, scopeId)
        mePersonStore.setMeDisplayName(group.displayName, scopeId)
        /**
         * The hint flag is read before it is set, so only the first successful mark in each scope
         * returns showHintToast = true.
         */
        val hintShown = mePersonStore.hasShownMeMarkedHint(scopeId)
        if (!hintShown) mePersonStore.markMeMarkedHintShown(scopeId)
        return SetMeResult(applied = true, showHintToast = !hintShown)
    }

    suspend fun meIdentity(): Pair<String?, String?> {
        val scopeId = meScopeId()
        // The pair is (display name, person id), in that order.
        return mePersonStore.meDisplayName(scopeId) to mePersonStore.mePersonId(scopeId)
    }

    /**
     * A blank family id is treated like a missing one and falls back to the "local" scope.
     */
    private suspend fun meScopeId(): String =
        tokenStore.getFamily()?.id?.takeIf { it.isNotBlank() } ?: ME_SCOPE_LOCAL

    companion object {
        private const val ME_SCOPE_LOCAL = "local"
    }
}
