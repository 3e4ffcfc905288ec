/*
 * Saves one person's review and photo contribution for a place, keeps that place's local review
 * draft, and requests generated review texts. submit runs on the IO dispatcher and works in a
 * fixed order: it checks the location evidence, writes the review, then uploads the photo in three
 * steps (init, presigned PUT, complete). submitContribution wraps submit and stores the published
 * copy in memory. The comment and keyword savers go through updateDraft. generateCandidatePackage
 * asks the credit ledger for the expected cost before calling generate, which updates the ledger
 * from the server's answer.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.sysatra.core.model.BlobUploadInitResponse
import com.sysatra.core.model.PoiReviewCaptionAntiRepeat
import com.sysatra.core.model.PoiReviewCaptionRequest
import com.sysatra.core.model.WishlistPoiEvidenceDto
import com.sysatra.core.model.WishlistPoiMediaCompleteRequest
import com.sysatra.core.model.WishlistPoiMediaInitRequest
import com.sysatra.core.model.WishlistPoiReviewWriteRequest
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.BlobUploadClient
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistPoiDimension
import com.sysatra.feature.wishlist.domain.WishlistPoiVenue
import com.sysatra.feature.wishlist.domain.wishlistContributionEvidence
import com.sysatra.feature.wishlist.domain.wishlistDraftExpectedCredits
import com.sysatra.feature.wishlist.domain.wishlistPoiEffectiveKeywords
import com.sysatra.feature.wishlist.domain.wishlistRatingValid
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.UUID
import javax.inject.Inject
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Why the review sheet asks for candidate texts: Refresh asks for a new batch. */
enum class WishlistPoiCandidateIntent { Refresh }

/**
 * Orchestrates one contribution save for Wishlist POI review contribution.
 */
@HiltViewModel
class WishlistContributionViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: SysaTraRepository,
    private val uploads: BlobUploadClient,
    val memory: WishlistPoiReviewMemory,
    val credits: WishlistPoiReviewCreditLedger,
) : ViewModel() {

    /**
     * Writes the review only when the rating is valid, and uploads the photo only when one is
     * given. When neither happens it reports Failed. Returns Saved, Partial (the review was saved
     * but the photo failed) or Failed.
     */
    suspend fun submit(
        poiId: String,
        rating: Double,
        comment: String,
        photo: WishlistGpsStill?,
        contributionEligible: Boolean,
        hasExistingImage: Boolean,
        bound: List<WishlistGpsStill>,
        placeLatitude: Double?,
        placeLongitude: Double?,
    ): WishlistPoiSubmitOutcome = withContext(Dispatchers.IO) {
        // Starts as the generic failure text. A step that throws replaces it with the error's
        // message when that message is not null.
        var lastFailure = context.getString(R.string.wishlist_poi_submit_failed)
        // Built from the bound GPS stills and the place coordinates. Null means no usable evidence
        // point.
        val evidencePoint = wishlistContributionEvidence(
            bound = bound,
            placeLatitude = placeLatitude,
            placeLongitude = placeLongitude,
        )
        // Evidence is required only for a review on a place that is not contribution-eligible, or
        // for a photo on a place without an image. In other cases the saves go ahead with null
        // evidence.
        val needReview = wishlistRatingValid(rating) && !contributionEligible
        val needPhoto = photo != null && !hasExistingImage

        // Example: valid rating, contributionEligible false, no evidence point. The result is
        // Failed with the evidence-missing text, and nothing is sent.
        if ((needReview || needPhoto) && evidencePoint == null) {
            return@withContext WishlistPoiSubmitOutcome.Failed(
                context.getString(R.string.wishlist_poi_contribute_evidence_missing),
            )
        }

        // The same evidence object goes to the review write, the media init and the media complete
        // requests.
        val evidence = evidencePoint?.let {
            WishlistPoiEvidenceDto(latitude = it.latitude, longitude = it.longitude)
        }

        // Only the review save increments this counter, so a photo failure can tell whether a
        // review already went through.
        var completed = 0

        // 1. Review first, then the photo.
        if (wishlistRatingValid(rating)) {
            // Any throwable from the review write ends submit at once, and the photo is never
            // attempted.
            try {
                repository.upsertPoiReview(
                    poiId,
                    WishlistPoiReviewWriteRequest(
                        rating = rating,
                        comment = comment.trim(),
                        evidence = evidence,
                    ),
                )
                completed++
            } catch (error: Throwable) {
                lastFailure = error.message ?: lastFailure
                return@withContext WishlistPoiSubmitOutcome.Failed(lastFailure)
            }
        }

        // 2. Photo upload.
        if (photo != null) {
            // The order matters: init returns the upload URL and ossKey, the PUT sends the bytes,
            // and complete names that same ossKey.
            try {
                // A null here (unreadable image, or no quality fits the size limit) becomes an
                // exception carrying the current failure text. It then takes the same catch path
                // as a FileNotFoundException from opening the image.
                val jpeg = jpegBytes(photo.uri)
                    ?: throw IllegalStateException(lastFailure)
                val init = repository.initPoiMediaUpload(
                    poiId,
                    WishlistPoiMediaInitRequest(sizeBytes = jpeg.size.toLong(), evidence = evidence),
                )
                putJpeg(init, jpeg)
                repository.completePoiMediaUpload(
                    poiId,
                    WishlistPoiMediaCompleteRequest(ossKey = init.ossKey, evidence = evidence),
                )
            } catch (error: Throwable) {
                // Uses the photo-specific text only when the thrown error has no message.
                lastFailure = error.message
                    ?: context.getString(R.string.wishlist_poi_photo_failed)
                // Example: the review was saved (completed = 1) and then the PUT threw, so the
                // result is Partial. With no valid rating, the same error gives Failed.
                return@withContext if (completed > 0) {
                    WishlistPoiSubmitOutcome.Partial(lastFailure)
                } else {
                    WishlistPoiSubmitOutcome.Failed(lastFailure)
                }
            }
        }

        // Nothing was saved: no valid rating and no photo.
        if (completed == 0 && photo == null) {
            // No step ran, so lastFailure is still the generic failure text.
            return@withContext WishlistPoiSubmitOutcome.Failed(lastFailure)
        }

        // Reached only when every attempted step succeeded.
        WishlistPoiSubmitOutcome.Saved
    }

    /**
     * Sends the review sheet's contribution through [submit]; the place is not known to be
     * contribution-eligible and to have an image, so evidence comes from [photos]. True only
     * when everything was saved; a saved review is also kept as the published copy.
     */
    suspend fun submitContribution(
        poiId: String,
        placeName: String,
        venue: WishlistPoiVenue,
        rating: Double,
        comment: String,
        subscores: Map<WishlistPoiDimension, Int>,
        featureTagIds: Set<String>,
        keywords: List<String>,
        selectedAssetId: String?,
        photos: List<WishlistGpsStill>,
        latitude: Double?,
        longitude: Double?,
    ): Boolean {
        // The photo is the still whose id equals selectedAssetId. A null id or no match means no
        // photo. Passing false for both flags means evidence is required for the review and for
        // the photo.
        val outcome = submit(
            poiId = poiId,
            rating = rating,
            comment = comment,
            photo = photos.find { it.id == selectedAssetId },
            contributionEligible = false,
            hasExistingImage = false,
            bound = photos,
            placeLatitude = latitude,
            placeLongitude = longitude,
        )
        // A Partial outcome is not caught here. The published copy is still stored, but the
        // function returns false below.
        if (outcome is WishlistPoiSubmitOutcome.Failed) return false
        if (wishlistRatingValid(rating)) {
            // Subscores are keyed by the lowercased dimension name and the tag ids are sorted.
            // Generation batches are cleared, with activeBatch -1 and a null signature.
            memory.savePublished(
                poiId,
                WishlistPoiReviewDraft(
                    rating = rating,
                    comment = comment,
                    subscores = subscores.mapKeys { it.key.name.lowercase() },
                    featureTagIds = featureTagIds.sorted(),
                    keywords = keywords,
                    keywordDraft = "",
                    selectedAssetId = selectedAssetId,
                    batches = emptyList(),
                    activeBatch = -1,
                    signature = null,
                ),
            )
        }
        // Only a full Saved counts as success. Partial returns false.
        return outcome == WishlistPoiSubmitOutcome.Saved
    }

    /** Keeps [comment] in this place's local draft; false when it could not be stored. */
    suspend fun saveComment(poiId: String, comment: String): Boolean = withContext(Dispatchers.IO) {
        // Any exception from loading or saving the draft is turned into false instead of being
        // thrown.
        runCatching { updateDraft(poiId) { it.copy(comment = comment) } }.isSuccess
    }

    /**
     * Adds the typed keyword to [current] and to the recent keywords, keeps the result in this
     * place's local draft and returns it.
     */
    suspend fun saveKeywords(poiId: String, keywordDraft: String, current: List<String>): List<String> =
        withContext(Dispatchers.IO) {
            // Unlike saveComment, exceptions from these calls reach the caller. The keyword is
            // recorded in the recent keywords before the draft is written, and the typed field is
            // cleared in the stored draft.
            val next = wishlistPoiEffectiveKeywords(current, keywordDraft)
            memory.recordKeyword(keywordDraft)
            updateDraft(poiId) { it.copy(keywords = next, keywordDraft = "") }
            next
        }

    // The draft starts from the published copy when there is none, so restoring it keeps the
    // published scores and tags.
    private fun updateDraft(poiId: String, edit: (WishlistPoiReviewDraft) -> WishlistPoiReviewDraft) {
        // Falls back in order: the existing draft, then the published copy, then an empty draft
        // with rating 0.0 and activeBatch -1.
        val base = memory.loadDraft(poiId) ?: memory.loadPublished(poiId) ?: WishlistPoiReviewDraft(
            rating = 0.0,
            comment = "",
            subscores = emptyMap(),
            featureTagIds = emptyList(),
            keywords = emptyList(),
            keywordDraft = "",
            selectedAssetId = null,
            batches = emptyList(),
            activeBatch = -1,
            signature = null,
        )
        // The edited copy replaces the whole stored draft for this place.
        memory.saveDraft(poiId, edit(base))
    }

    /**
     * One round of [generate] for the review sheet. Returns the new texts, or null when it failed
     * or would cost credits without [allowCredits].
     */
    suspend fun generateCandidatePackage(
        poiId: String,
        venue: WishlistPoiVenue,
        intent: WishlistPoiCandidateIntent,
        allowCredits: Boolean,
        placeName: String,
        rating: Double,
        facets: List<String>,
        keywords: List<String>,
        userComment: String?,
        previousBodies: List<String>,
    ): List<String>? {
        // The cost is derived from the ledger's count of free generations left. A positive cost
        // without allowCredits returns null before any network call.
        val expectedCredits = wishlistDraftExpectedCredits(credits.freeRemaining())
        if (expectedCredits > 0 && !allowCredits) return null
        // The venue kind sent is the venue's enum name in lowercase.
        val outcome = generate(
            poiId = poiId,
            placeName = placeName,
            rating = rating,
            venueKind = venue.name.lowercase(),
            facets = facets,
            keywords = keywords,
            userComment = userComment,
            previousBodies = previousBodies,
            expectedCredits = expectedCredits,
        )
        // Failed, Mismatch and Insufficient all map to null, so the caller cannot tell them apart.
        return (outcome as? WishlistPoiGenerateOutcome.Ready)?.texts
    }

    /**
     * Failures from the repository are returned inside the Result and are not thrown.
     */
    suspend fun withdrawReview(poiId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { repository.deletePoiReview(poiId) }
    }

    /**
     * Same wrapping as withdrawReview, for the place's photo.
     */
    suspend fun withdrawPhoto(poiId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { repository.deletePoiMedia(poiId) }
    }

    /**
     * Returns null when the quota fetch throws for any reason.
     */
    suspend fun creditsRemaining(): Int? = runCatching {
        repository.fetchCaptionQuota().creditsRemaining
    }.getOrNull()

    suspend fun generate(
        poiId: String,
        placeName: String,
        rating: Double,
        venueKind: String,
        facets: List<String>,
        keywords: List<String>,
        userComment: String?,
        previousBodies: List<String>,
        expectedCredits: Int,
    ): WishlistPoiGenerateOutcome = withContext(Dispatchers.IO) {
        // Each call sends a fresh random generationId. antiRepeat is null when there are no
        // previous bodies.
        val result = runCatching {
            repository.generatePoiReviewCaption(
                PoiReviewCaptionRequest(
                    "poi_review",
                    poiId = poiId,
                    placeName = placeName,
                    rating = rating,
                    venueKind = venueKind,
                    facets = facets,
                    customKeywords = keywords,
                    userComment = userComment,
                    antiRepeat = previousBodies.takeIf { it.isNotEmpty() }
                        ?.let { PoiReviewCaptionAntiRepeat(it) },
                    expectedCredits = expectedCredits,
                    generationId = UUID.randomUUID().toString(),
                ),
            )
        }
        // Success needs at least three non-blank trimmed replies. Example: four replies with one
        // blank leaves three, so Ready keeps all three. Two usable replies give Failed, and the
        // ledger is not synced.
        result.fold(
            onSuccess = { response ->
                val bodies = response.replies.map { it.text.trim() }.filter { it.isNotEmpty() }
                if (bodies.size < 3) {
                    return@withContext WishlistPoiGenerateOutcome.Failed
                }
                credits.syncAfterSuccess(
                    creditsCharged = response.creditsCharged.generation,
                    serverFreeRemaining = response.poiReviewFreeRemaining,
                )
                WishlistPoiGenerateOutcome.Ready(
                    texts = bodies.take(3),
                    charged = response.creditsCharged.generation,
                    freeRemaining = response.poiReviewFreeRemaining,
                    creditsRemaining = response.creditsRemaining,
                )
            },
            onFailure = { error ->
                when ((error as? ApiException)?.code) {
                    // A 409 marks the local free allowance as exhausted, so the next expected-cost
                    // check sees it.
                    409 -> {
                        credits.markExhausted()
                        WishlistPoiGenerateOutcome.Mismatch
                    }
                    // Errors that are not ApiException have a null code and fall through to
                    // Failed.
                    429 -> WishlistPoiGenerateOutcome.Insufficient
                    else -> WishlistPoiGenerateOutcome.Failed
                }
            },
        )
    }

    /**
     * A response without an upload URL throws the generic failure text. Null headers are sent as
     * an empty map.
     */
    private fun putJpeg(init: BlobUploadInitResponse, bytes: ByteArray) {
        val url = init.uploadUrl
            ?: throw IllegalStateException(context.getString(R.string.wishlist_poi_submit_failed))
        uploads.putPresigned(bytes, url, init.headers.orEmpty())
    }

    // Downscales to at most 2048 px on the long edge, then lowers JPEG quality until it fits 8 MiB.
    @Throws(FileNotFoundException::class)
    private fun jpegBytes(uri: String): ByteArray? {
        // Returns null when the stream cannot be opened or decoding fails. Returning inside use
        // still closes the stream.
        val raw = context.contentResolver.openInputStream(Uri.parse(uri))?.use { stream ->
            BitmapFactory.decodeStream(stream) ?: return null
        } ?: return null
        var bitmap = raw
        var out = ByteArrayOutputStream()
        // Example: a 4000×3000 image gives scale 1.953125, so it is scaled to 2048×1536. Images
        // with a long edge of 2048 or less keep their size.
        val max = max(bitmap.width, bitmap.height)
        if (max > 2048) {
            val scale = max / 2048f
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width / scale).toInt().coerceAtLeast(1),
                (bitmap.height / scale).toInt().coerceAtLeast(1),
                true,
            )
        }
        // The qualities are tried from highest to lowest. The first one that compresses to 8388608
        // bytes or less is returned.
        for (quality in intArrayOf(85, 70, 55, 40)) {
            out.reset()
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) && out.size() <= 8388608) {
                // The scaled copy is recycled only when it is a different object from the decoded
                // original.
                if (bitmap !== raw) bitmap.recycle()
                if (!raw.isRecycled) raw.recycle()
                return out.toByteArray()
            }
        }
        // Reached when even quality 40 does not fit. The null return makes submit fail the photo
        // step.
        if (bitmap !== raw) bitmap.recycle()
        if (!raw.isRecycled) raw.recycle()
        return null
    }
}
