package com.sysatra.feature.people

import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.model.PersonDto

/**
 * Starred-server → starred-local hydration + local-only-to-server backfill.
 *
 * Decides, from a server list, which local clusters to star/unstar to converge the two
 * (reusing a server `personId` as the linked cluster id), and the backfill links for clusters
 * that have none:
 *  - server person has no linked clusters → match by effective display name, ignoring case;
 *  - cluster not yet linked → link it to the server person's id.
 *
 * Pure selection only — no Android / DAO types, no I/O.
 */
object PersonShareHydration {

  /**
   * A local cluster and its display name. Only clusters with an effective display name are
   * considered by [plan].
   */
  data class VisibleCluster(val clusterId: String, val displayName: String?)

  /**
   * One planned mutation to reconcile a local cluster with the server person it maps to.
   *  - [shared]: the value to set locally (`true` star / `false` clear).
   *  - [backfillServerPersonId]: when non-null, also link the cluster to this server person.
   *  - [countsAsTurnedOn]: the person is shared and the cluster was either not shared before or not yet linked.
   */
  data class Action(
      val clusterId: String,
      val shared: Boolean,
      val backfillServerPersonId: String?,
      val countsAsTurnedOn: Boolean,
  )

  fun plan(
      people: List<PersonDto>,
      serverIdToClusters: Map<String, List<String>>,
      visible: List<VisibleCluster>,
      previouslyShared: Set<String>,
      linkedClusterIds: Set<String>,
  ): List<Action> {
    /**
     * Clusters whose display name has no effective value are left out here, so the check at 60
     * drops them even when a server id maps to them directly.
     */
    val visibleIds = visible.mapNotNull { if (PersonDisplayName.effective(it.displayName) != null) it.clusterId else null }.toSet()
    val actions = mutableListOf<Action>()
    for (dto in people) {
      // Only people owned by me drive local changes; every other person is skipped.
      if (!dto.isOwnedByMe) continue
      // 1) Stable personId path.
      val clusters = serverIdToClusters[dto.id] ?: emptyList()
      // 2) Name-match path when the person has no linked clusters yet.
      val effectiveClusters =
          if (clusters.isNotEmpty()) clusters
          else visible.mapNotNull { v ->
            if (PersonDisplayName.effective(v.displayName)?.equals(dto.displayName, ignoreCase = true) == true) v.clusterId else null
          }

      // A name can match several clusters, and each gets its own Action. A cluster reached from
      // two people is not deduplicated and gets two actions.
      for (cid in effectiveClusters) {
        if (cid !in visibleIds) continue
        val linked = cid in linkedClusterIds
        val wasShared = cid in previouslyShared
        // For example, shared=true, wasShared=true, linked=false gives countsAsTurnedOn=true,
        // while shared=false always gives false.
        actions +=
            Action(
                clusterId = cid,
                shared = dto.shared,
                backfillServerPersonId = if (linked) null else dto.id,
                countsAsTurnedOn = dto.shared && (!wasShared || !linked),
            )
      }
    }
    /**
     * This is empty when no owned person reaches a visible cluster.
     */
    return actions
  }
}
