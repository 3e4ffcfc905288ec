package com.sysatra.feature.people

import com.sysatra.core.model.PersonDto

/** Push the shared flag and display name of a merged scope to the family server. */
internal suspend fun PersonNamingPipeline.shareWithFamily(
    affectedClusterIds: List<String>,
    shared: Boolean,
    persist: PersonSharePeoplePersist,
    familyId: String?,
    trimmed: String,
): Boolean {
    // The first cluster id names the scope. An empty list throws here.
    val scopeId = affectedClusterIds.first()
    // Face data is only read and sent when sharing is turned on.
    val encodedCentroidValue = if (shared) encodedCentroid(scopeId) else null
    val encodedExemplars = if (shared) encodedExemplars(scopeId) else emptyList()
    // The id is set only when some face data is actually sent.
    val encodedCentroidId =
        if (shared && (encodedCentroidValue != null || encodedExemplars.isNotEmpty())) {
            "mobilefacenet_v1"
        } else {
            null
        }
    // familyId must be non-null, or this throws before anything is sent.
    val server: PersonDto =
        persist.persist(
            familyId = familyId!!,
            clusterIds = affectedClusterIds,
            displayName = trimmed,
            shared = shared,
            centroidB64 = encodedCentroidValue,
            centroidModel = encodedCentroidId,
            exemplarsB64 = encodedExemplars,
        )
    // A reply whose flag differs from the request throws rather than returning true.
    check(server.shared == shared) { "server shared=${server.shared} wanted=$shared" }
    return true
}
