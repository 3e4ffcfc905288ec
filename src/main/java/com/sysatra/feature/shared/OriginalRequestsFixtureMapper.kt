package com.sysatra.feature.shared

import com.sysatra.core.model.CreateOriginalRequestResponse
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestStatus
import com.sysatra.core.model.OriginalRequestsFixture
import com.sysatra.core.model.RespondOriginalRequestBody
import com.sysatra.core.model.RespondOriginalRequestResponse

/**
 * Maps the slim [OriginalRequestDto] wire shape to/from the rich [OriginalRequestsFixture]
 * shape the existing screens consume, together with shared helpers for tagging and
 * outcome responses.
 *
 * Pure functions only; nothing here touches the network or persistence.
 */
object OriginalRequestsFixtureMapper {

    /**
     * Converts the photographer-role and requester-role lists into the rich 3-bucket
     * [OriginalRequestsFixture] the UI consumes.
     */
    fun toFixture(
        photographerRequests: List<OriginalRequestDto>,
        requesterRequests: List<OriginalRequestDto>,
    ) = OriginalRequestsFixture(
        pending = photographerRequests
            .map { taggedPhotographer(it) }
            .filter { it.statusEnum() == OriginalRequestStatus.PENDING }
            .sortedByDescending { it.createdAt },
        history = photographerRequests
            .map { taggedPhotographer(it) }
            .filter { it.statusEnum() != OriginalRequestStatus.PENDING }
            .sortedByDescending { it.createdAt },
        sent = requesterRequests
            .map { taggedRequester(it) }
            .sortedByDescending { it.createdAt },
    )

    /**
     * Merges two role-filtered list responses into a single dedup-by-id list with
     * photographer/requester ids back-filled on each [OriginalRequestDto]. Requester
     * entries win over photographer entries with the same id.
     */
    fun mergeUnique(
        photographerRequests: List<OriginalRequestDto>,
        requesterRequests: List<OriginalRequestDto>,
    ): List<OriginalRequestDto> {
        // LinkedHashMap keeps first-insertion order. Capacity is the combined list size, so
        // filling it never rehashes.
        val byId = LinkedHashMap<String, OriginalRequestDto>(photographerRequests.size + requesterRequests.size)
        photographerRequests.forEach { dto -> byId[dto.requestId] = taggedPhotographer(dto) }
        // Runs after the photographer pass, so a shared id ends up requester-tagged but keeps its
        // photographer-pass position. For example, photographer [a, b] and requester [b, c] give
        // [a, b (requester-tagged), c].
        requesterRequests.forEach { dto -> byId[dto.requestId] = taggedRequester(dto) }
        // Copied into a list so callers hold no view onto the map.
        return byId.values.toList()
    }

    /**
     * Back-fills `requesterUserId` from the counterparty for responses returned by a
     * photographer-scoped GET, and marks the row as not sent by the requester side.
     */
    fun taggedPhotographer(request: OriginalRequestDto) =
        request.copy(
            requesterUserId = request.requesterUserId ?: request.counterparty.userId,
            photographerUserId = request.photographerUserId,
            isOutgoing = false,
        )

    /**
     * Back-fills `photographerUserId` from the counterparty for responses returned by a
     * requester-scoped GET, and marks the row as sent by the requester side.
     */
    fun taggedRequester(request: OriginalRequestDto) =
        request.copy(
            requesterUserId = request.requesterUserId,
            photographerUserId = request.photographerUserId ?: request.counterparty.userId,
            isOutgoing = true,
        )

    /**
     * Lifts the cheap part of a wire-format create response into the
     * UI-friendly [CreateOriginalRequestResponse] outcome shape.
     */
    fun toCreateResponse(
        dto: OriginalRequestDto,
    ): CreateOriginalRequestResponse = CreateOriginalRequestResponse(
        requestId = dto.requestId,
        status = dto.status,
    )

    /**
     * Lifts a wire-format respond response into the UI-friendly
     * [RespondOriginalRequestResponse] outcome shape, deriving
     * `approvedCount` / `rejectedCount` from the lengths of the partial-action arrays
     * supplied on the request body, or from the full photo count for a plain
     * approve/reject action.
     */
    fun toRespondResponse(
        dto: OriginalRequestDto,
        body: RespondOriginalRequestBody,
    ): RespondOriginalRequestResponse = RespondOriginalRequestResponse(
        requestId = dto.requestId,
        status = dto.status,
        approvedCount = body.approvedPhotoIds?.size
            ?: if (body.action == "approve") dto.photoCount else 0,
        rejectedCount = body.rejectedPhotoIds?.size
            ?: if (body.action == "reject") dto.photoCount else 0,
    )
}
