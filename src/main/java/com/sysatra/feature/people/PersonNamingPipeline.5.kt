package com.sysatra.feature.people

import com.sysatra.core.database.ClusterServerLinkDao
import com.sysatra.core.database.ClusterServerLinkEntity
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.core.datastore.PersonClusterShareStore
import com.sysatra.core.model.PersonDto
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PersonNamingPipeline @Inject constructor(
    private val mePersonStore: MePersonStore,
    private val shareStore: PersonClusterShareStore,
    private val linkDao: ClusterServerLinkDao,
    private val personClusterDao: PersonClusterDao,
) {

    /**
     * Restore each owned person's detail-screen share switch
     * (`PersonClusterShareStore`) from the family's server links, then seed the
     * local "me" person from the server if it is still empty.
     *
     * Returns how many share flags were turned on.
     */
    suspend fun hydrateOwnedShareFlags(people: List<PersonDto>, familyId: String): Int {
        // A blank family id returns 0 before any reads or writes, so the "me" person is not seeded
        // either.
        if (familyId.isBlank()) return 0
        val links = linkDao.getAllForFamily(familyId)
        // One server person can link to several clusters, so each server id maps to a list of
        // cluster ids.
        val serverIdToClusters = links.groupBy({ it.serverPersonId }, { it.clusterId })
        val visibleClusters = personClusterDao.getVisible().map {
            PersonShareHydration.VisibleCluster(it.clusterId, it.displayName)
        }
        val actions = PersonShareHydration.plan(
            people = people,
            serverIdToClusters = serverIdToClusters,
            visibleClusters = visibleClusters,
            alreadyShared = shareStore.sharedClusterIds(familyId),
            knownClusters = links.map { it.clusterId }.toSet(),
        )
        var turnedOn = 0
        actions.forEach {
            // Every planned action is written, including ones that switch sharing off.
            shareStore.setShared(familyId, it.clusterId, it.shared)
            // 自愈 links 表：cluster 没 server_person_id 映射时补一条。
            it.backfillServerPersonId?.let { sid ->
                linkDao.upsert(
                    ClusterServerLinkEntity(
                        familyId = familyId,
                        clusterId = it.clusterId,
                        serverPersonId = sid,
                    ),
                )
            }
            // The count follows the plan's flag, not the number of setShared calls.
            if (it.countsAsTurnedOn) turnedOn++
        }
        // Uses the map built before the loop, so links backfilled above are not seen by the "me"
        // decision in this call.
        seedMeFromServerIfLocalEmpty(people, familyId, serverIdToClusters)
        return turnedOn
    }

    /**
     * Seeds the local "me" person id and display name from the server data
     * when the hydration plan decides to.
     */
    private suspend fun seedMeFromServerIfLocalEmpty(
        people: List<PersonDto>,
        familyId: String,
        serverIdToClusters: Map<String, List<String>>,
    ) {
        // A null plan leaves both stored "me" values unchanged.
        val decision = MePersonServerHydration.plan(
            people = people,
            serverIdToClusters = serverIdToClusters,
            currentMePersonId = mePersonStore.mePersonId(familyId),
            currentMeDisplayName = mePersonStore.meDisplayName(familyId),
        ) ?: return
        mePersonStore.setMePersonId(decision.personId, familyId)
        mePersonStore.setMeDisplayName(decision.displayName, familyId)
    }
}
