/*
 * Holds a request for original photos, decoded from snake_case JSON, with helpers that derive
 * counts, status and per-photo state from its id lists. Status, purpose and scope strings map to
 * enums. Unknown values fall back to PENDING, DOWNLOAD and SINGLE. The per-photo download check
 * first calls coversFingerprint, which matches an id against every id list and each photo's lookup
 * ids. It then excludes unfulfillable and rejected ids. Counts combine the declared photoCount
 * with list sizes and never go below zero.
 */
package com.sysatra.core.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * photoCount is read from photo_count and also accepts the key photo_ids_or_count. A missing count
 * stays 0, while photoIds may still carry entries.
 */
@Serializable
data class OriginalRequestDto(
  @SerialName("request_id") val requestId: String,
  @SerialName("album_id") val albumId: String,
  @SerialName("album_title") val albumTitle: String? = null,
  val scope: String,
  @SerialName("photo_ids") val photoIds: List<String> = emptyList(),
  @SerialName("photo_count")
  @JsonNames("photo_ids_or_count")
  val photoCount: Int = 0,
  @SerialName("unfulfillable_photo_ids") val unfulfillablePhotoIds: List<String>? = null,
  @SerialName("available_photo_ids") val availablePhotoIds: List<String>? = null,
  @SerialName("rejected_photo_ids") val rejectedPhotoIds: List<String>? = null,
  @SerialName("content_fingerprint_ids") val contentFingerprintIds: List<String>? = null,
  val status: String,
  val purpose: String,
  @SerialName("created_at") val createdAt: String,
  @SerialName("expires_at") val expiresAt: String? = null,
  @SerialName("ttl_expires_at") val ttlExpiresAt: String? = null,
  val counterparty: OriginalRequestCounterpartyDto,
  @SerialName("thumb_urls") val thumbUrls: List<String> = emptyList(),
  @SerialName("estimated_size_mb") val estimatedSizeMb: Int? = null,
  @SerialName("transfer_dek") val transferDek: String? = null,
  @SerialName("requester_user_id") val requesterUserId: String? = null,
  @SerialName("photographer_user_id") val photographerUserId: String? = null,
  @SerialName("local_is_outgoing") val isOutgoing: Boolean = false
) {
  fun photoFingerprintIds(): List<String> = photoIds

  /**
   * contentFingerprintIds is read as parallel to photoIds, so photo and fingerprint are paired by
   * position. For example, photoIds [a, b] with fingerprints [x, ""] gives x for a and null for b,
   * because blanks are dropped. The result is also null when the list is absent or empty, the
   * photo is unknown, or its index lies past the end of the fingerprint list.
   */
  fun contentFingerprintId(photoId: String): String? {
    val fingerprints = contentFingerprintIds ?: return null
    if (fingerprints.isEmpty()) return null
    val index = photoIds.indexOf(photoId)
    return if (index >= 0 && index < fingerprints.size) {
      fingerprints[index].takeIf { it.isNotBlank() }
    } else {
      null
    }
  }

  /** Ids under which the given photo may be looked up: its photo id and its content fingerprint, if any. */
  fun lookupFingerprintIds(photoId: String): List<String> =
    OriginalRequestPhotoIdentity.lookupFingerprintIds(photoId, contentFingerprintId(photoId))

  /**
   * Takes the larger of the two values, so a photoCount of 0 with three ids yields 3.
   */
  fun effectivePhotoCount(): Int = maxOf(photoCount, photoIds.size)

  /**
   * Any status string not listed, including different letter case, is treated as PENDING.
   */
  fun statusEnum(): OriginalRequestStatus = when (status) {
    "pending" -> OriginalRequestStatus.PENDING
    "downloading" -> OriginalRequestStatus.DOWNLOADING
    "available" -> OriginalRequestStatus.AVAILABLE
    "fulfilled" -> OriginalRequestStatus.FULFILLED
    "rejected" -> OriginalRequestStatus.REJECTED
    "unfulfillable" -> OriginalRequestStatus.UNFULFILLABLE
    "cancelled" -> OriginalRequestStatus.CANCELLED
    "expired" -> OriginalRequestStatus.EXPIRED
    "revoked" -> OriginalRequestStatus.REVOKED
    "uploading" -> OriginalRequestStatus.UPLOADING
    else -> OriginalRequestStatus.PENDING
  }

  fun rejectedPhotoCount(): Int = rejectedPhotoIds.orEmpty().size

  /**
   * Uses the declared photoCount, not effectivePhotoCount. For example, 5 photos with 2 rejected
   * gives 3, and 1 photo with 2 rejected gives 0.
   */
  fun approvedPhotoCount(): Int = maxOf(photoCount - rejectedPhotoCount(), 0)

  fun unavailablePhotoCount(): Int = unfulfillablePhotoIds.orEmpty().size

  /** Approved photos that the photographer actually made available. */
  fun deliveredPhotoCount(): Int =
    availablePhotoIds?.size
      ?: maxOf(0, approvedPhotoCount() - unavailablePhotoCount())

  /**
   * True only when some photos are unavailable while at least one was still delivered.
   */
  fun isPartialFulfillment(): Boolean = unavailablePhotoCount() > 0 && deliveredPhotoCount() > 0

  /** True when photos were marked unfulfillable and may be retried. */
  fun canRetryUnfulfillablePhotos(): Boolean =
    statusEnum() == OriginalRequestStatus.UNFULFILLABLE ||
      (statusEnum() == OriginalRequestStatus.AVAILABLE && unavailablePhotoCount() > 0)

  /**
   * A decline is partial when at least one photo, but not all, was rejected. For example, 1 of 4
   * gives true, while 4 of 4 or 0 of 4 gives false.
   */
  fun isPartialDecline(): Boolean {
    val rejected = rejectedPhotoCount()
    return rejected > 0 && rejected < photoCount
  }

  /**
   * Any value other than "print" counts as a download.
   */
  fun purposeEnum(): OriginalRequestPurpose = when (purpose) {
    "print" -> OriginalRequestPurpose.PRINT
    else -> OriginalRequestPurpose.DOWNLOAD
  }

  fun scopeEnum(): OriginalRequestScope = when (scope) {
    "batch" -> OriginalRequestScope.BATCH
    "album" -> OriginalRequestScope.ALBUM
    else -> OriginalRequestScope.SINGLE
  }

  /** True when any id list of this request, or a lookup id of one of its photos, contains [fingerprintId]. */
  fun coversFingerprint(fingerprintId: String): Boolean {
    // A blank id never matches, even if a list contains a blank entry.
    if (fingerprintId.isBlank()) return false
    if (photoIds.contains(fingerprintId)) return true
    if (availablePhotoIds.orEmpty().contains(fingerprintId)) return true
    if (contentFingerprintIds.orEmpty().contains(fingerprintId)) return true
    if (unfulfillablePhotoIds.orEmpty().contains(fingerprintId)) return true
    if (rejectedPhotoIds.orEmpty().contains(fingerprintId)) return true
    // Last, each photo's lookup ids, as built by OriginalRequestPhotoIdentity, are compared.
    for (photoId in photoIds) {
      if (lookupFingerprintIds(photoId).contains(fingerprintId)) return true
    }
    return false
  }

  /**
   * True for album-scope requests without photo ids whose photographer (or, failing that,
   * the counterparty) matches [photographerId].
   */
  fun coversAlbumScopePhotographer(photographerId: String): Boolean {
    // Both ids are trimmed before comparison. A blank photographerUserId falls back to the
    // counterparty's userId, and an empty result never matches.
    if (scopeEnum() != OriginalRequestScope.ALBUM) return false
    if (photoIds.isNotEmpty()) return false
    val requesterPhotographerId =
      photographerUserId?.trim()?.takeIf { it.isNotEmpty() }
        ?: counterparty.userId.trim()
    return requesterPhotographerId.isNotEmpty() &&
      requesterPhotographerId == photographerId.trim()
  }

  /**
   * Exact match against unfulfillablePhotoIds only. Lookup ids are not consulted here.
   */
  fun isPhotoUnfulfillable(fingerprintId: String): Boolean =
    unfulfillablePhotoIds.orEmpty().contains(fingerprintId)

  fun isPhotoRejected(fingerprintId: String): Boolean =
    rejectedPhotoIds.orEmpty().contains(fingerprintId)

  /**
   * The photographer skips ids that are already available or were rejected.
   */
  fun photographerShouldSkipUpload(fingerprintId: String): Boolean =
    availablePhotoIds.orEmpty().contains(fingerprintId) || isPhotoRejected(fingerprintId)

  /**
   * A null availablePhotoIds means every covered, non-excluded id is downloadable. An empty list
   * makes none downloadable.
   */
  fun isPhotoAvailableForDownload(fingerprintId: String): Boolean {
    if (!coversFingerprint(fingerprintId)) return false
    if (isPhotoUnfulfillable(fingerprintId)) return false
    if (isPhotoRejected(fingerprintId)) return false
    return availablePhotoIds == null || availablePhotoIds.contains(fingerprintId)
  }

  /**
   * A missing, blank or unparseable ttlExpiresAt counts as not expired. Parsing expects an
   * ISO-8601 instant, and an expiry equal to the current millisecond is not yet expired.
   */
  fun isDownloadTtlExpired(nowEpochMillis: Long = System.currentTimeMillis()): Boolean {
    val expiresAt = ttlExpiresAt?.takeIf { it.isNotBlank() } ?: return false
    val expiresMillis = runCatching { Instant.parse(expiresAt).toEpochMilli() }.getOrNull()
    return expiresMillis != null && expiresMillis < nowEpochMillis
  }
}
