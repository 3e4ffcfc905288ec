package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestDto
import javax.inject.Singleton

/**
 * Result and outcome types used when saving and downloading original photos.
 */
@Singleton
class OriginalDownloadService {

    data class DownloadOutcome(
        val downloaded: Int = 0,
        val alreadyCached: Int = 0,
        val failed: Int = 0,
        val savedToPhotos: Int = 0,
        val rateLimited: Boolean = false
    ) {
        /**
         * savedToPhotos is left out of this sum, as is the rateLimited flag.
         */
        val totalHandled: Int get() = downloaded + alreadyCached + failed
    }

    data class SaveOutcome(
        val savedToPhotos: Int = 0,
        val alreadySaved: Int = 0,
        val failed: Int = 0,
        val missingCache: Int = 0,
        val rateLimited: Boolean = false
    )

    data class BulkSaveResult(
        val savedToPhotos: Int = 0,
        val savedToCacheOnly: Int = 0,
        val alreadySaved: Int = 0,
        val failed: Int = 0,
        val expired: Int = 0,
        val rateLimited: Boolean = false
    ) {
        /**
         * Rate limiting adds nothing to this count. An all-zero result makes
         * shouldClearSaveableBanner false, since that needs at least one expired item.
         */
        val totalAttempted: Int get() =
            savedToPhotos + savedToCacheOnly + alreadySaved + failed + expired

        /**
         * True when every attempted item expired and none succeeded.
         */
        val shouldClearSaveableBanner: Boolean get() =
            expired > 0 &&
                savedToPhotos == 0 &&
                savedToCacheOnly == 0 &&
                alreadySaved == 0 &&
                failed == 0
    }

    private data class SaveStep(
        val outcome: WorkItemOutcome,
        val rateLimited: Boolean = false
    )

    private data class SaveWorkItem(
        val request: OriginalRequestDto,
        val fingerprintId: String
    )

    /**
     * RATE_LIMITED has no matching counter in the result types, which record rate limiting only as
     * a Boolean.
     */
    private enum class WorkItemOutcome {
        SAVED_TO_PHOTOS,
        SAVED_TO_CACHE_ONLY,
        ALREADY_SAVED,
        EXPIRED,
        FAILED,
        RATE_LIMITED
    }

    private companion object
}
