/*
 * Turns requested and approved photo ids into a response body that approves all or approves part,
 * or into null.
 */
package com.sysatra.core.model

object OriginalRequestRespondPolicy {

    fun body(
        allPhotoIds: List<String>,
        approvedPhotoIds: List<String>,
    ): RespondOriginalRequestBody? {
        val requestedIds = allPhotoIds
            .filter { it.isNotBlank() }
        val approved = approvedPhotoIds
            .filter { it.isNotBlank() }
            .distinct()
        // Null means requested ids exist but none are approved, so no body is built.
        if (requestedIds.isNotEmpty() && approved.isEmpty()) return null

        val requestedSet = requestedIds.toSet()
        val approvedSet = approved.toSet()
        return when {
            // Sets are compared, so order and repeats don't matter: requested [a, b, a] with
            // approved [b, a] gives approve, while requested [a, b] with approved [a] gives
            // partial with b rejected.
            requestedIds.isEmpty() || approvedSet == requestedSet ->
                RespondOriginalRequestBody(action = "approve")
            else ->
                RespondOriginalRequestBody(
                    action = "partial",
                    approvedPhotoIds = approved,
                    rejectedPhotoIds = requestedIds.filter { it !in approvedSet },
                )
        }
    }
}
