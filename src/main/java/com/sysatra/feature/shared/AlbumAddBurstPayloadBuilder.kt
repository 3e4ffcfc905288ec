/*
 * Tags each selected local asset with its burst, if that burst still has at least two attached
 * members, and builds one presentation group of fingerprint ids for each such burst. The keys list
 * matches localIds position by position, with an empty string where no burst applies. The groups
 * draw on every attached member of the burst, not only the selected ones.
 */
package com.sysatra.feature.shared

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.PresentationGroupRequestDto

/**
 * Pure builder for the optional album-add burst enrichment.
 */
object AlbumAddBurstPayloadBuilder {
    /**
     * Returns a payload when at least one asset belongs to an eligible local burst.
     */
    fun build(
        localIds: List<String>,
        fingerprintIds: List<String>,
        assetsByMediaId: Map<Long, LocalAssetEntity>,
        membersByBurstGroupId: Map<String, List<LocalAssetEntity>>,
        fingerprintByMediaId: Map<Long, String?>,
    ): AlbumAddBurstPayload? {
        // fingerprintIds is used only in this size check.
        if (localIds.size != fingerprintIds.size || localIds.isEmpty()) return null

        // Counts members that are not detached and have a burst id. For example, 3 members with 1
        // detached gives 2, which is still eligible.
        val eligibleCountByBurstId =
            membersByBurstGroupId.mapValues { (_, members) ->
                members.count { !it.userBurstDetached && !it.burstGroupId.isNullOrBlank() }
            }

        val burstGroupKeys =
            localIds.map { localId ->
                burstKey(
                    asset = localId.toLongOrNull()?.let(assetsByMediaId::get),
                    eligibleCountByBurstId = eligibleCountByBurstId,
                )
            }

        // Makes one group per distinct burst key. Empty keys fail the prefix filter.
        val presentationGroups =
            burstGroupKeys
                .distinct()
                .filter { it.startsWith("burst:") }
                .mapNotNull { key ->
                    val burstGroupId = key.removePrefix("burst:")
                    if (burstGroupId.isEmpty()) return@mapNotNull null
                    val members =
                        membersByBurstGroupId[burstGroupId]
                            .orEmpty()
                            .filter { !it.userBurstDetached }
                    // Missing or blank fingerprints are skipped and duplicates merged, so two
                    // members sharing one hash count once.
                    val memberHashes =
                        members
                            .mapNotNull { fingerprintByMediaId[it.mediaId]?.takeIf(String::isNotBlank) }
                            .distinct()
                    // A burst that burstKey tagged can still be dropped here, while its key stays
                    // in burstGroupKeys.
                    if (memberHashes.size < 2) return@mapNotNull null
                    // A user override wins over the detected representative. Its hash is used only
                    // if it appears in memberHashes; otherwise the first hash is used.
                    val representative =
                        members.firstOrNull { it.userBurstRepresentativeOverride }
                            ?: members.firstOrNull { it.burstRepresentative }
                    val repHash =
                        representative
                            ?.let { fingerprintByMediaId[it.mediaId] }
                            ?.takeIf { it in memberHashes }
                            ?: memberHashes.first()
                    // memberCount counts attached members, including those without a hash, so it
                    // can exceed the number of fingerprint ids.
                    key to
                        PresentationGroupRequestDto(
                            ownerBurstGroupKey = key,
                            representativeFingerprintId = repHash,
                            memberFingerprintIds = memberHashes,
                            memberCount = members.size,
                        )
                }.toMap()

        // Returns null when no asset got a burst key and no group survived.
        if (burstGroupKeys.all { it.isEmpty() } && presentationGroups.isEmpty()) return null
        return AlbumAddBurstPayload(
            burstGroupKeys = burstGroupKeys,
            presentationGroups = presentationGroups.values.toList(),
        )
    }

    private fun burstKey(
        asset: LocalAssetEntity?,
        eligibleCountByBurstId: Map<String, Int>,
    ): String {
        val burstId =
            asset
                ?.takeIf { !it.userBurstDetached }
                ?.burstGroupId
                ?.takeIf { it.isNotBlank() }
                ?: return ""
        // Requires two eligible members. An asset whose burst has one detached member out of two
        // gets an empty key.
        return if ((eligibleCountByBurstId[burstId] ?: 0) >= 2) "burst:$burstId" else ""
    }
}
