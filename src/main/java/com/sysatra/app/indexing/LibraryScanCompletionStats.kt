/*
 * Builds the summary shown after a library scan. One DAO query loads the indexed assets'
 * projections, and duplicates, screenshot-like assets and print-ready assets are then counted in
 * memory. Print readiness is judged by turning each projection into a TimelinePhoto and passing it
 * to TimelinePhotoFilter.isReadyToPrint.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetScanCompletionProjection
import com.sysatra.feature.common.LibraryScanCompletionSnapshot
import com.sysatra.feature.timeline.PhotoContentKind
import com.sysatra.feature.timeline.TimelinePhoto
import com.sysatra.feature.timeline.TimelinePhotoFilter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LibraryScanCompletionStats @Inject constructor(
    private val database: SysaTraDatabase,
) {
    /**
     * processedCount is passed through unchanged, while the other three counts come from the
     * database. An empty projection list gives zero for each of them.
     */
    suspend fun compute(processedCount: Int): LibraryScanCompletionSnapshot {
        val assets = database.localAssetDao().getIndexedScanCompletionProjections()
        // Counts every asset beyond the first one in each duplicate group.
        val duplicateGroups = assets
            .filter { it.duplicateGroupId.isNullOrBlank().not() }
            .groupBy { it.duplicateGroupId!! }
            .values
            .sumOf { group -> (group.size - 1).coerceAtLeast(0) }
        // An asset counts when it is folded or its raw content kind parses to ScreenCapture. It is
        // counted once even when both hold.
        val screenshots = assets.count { projection ->
            projection.shouldFold || PhotoContentKind.fromRaw(projection.contentKindRaw) == PhotoContentKind.ScreenCapture
        }

        // duplicatePhotos holds surplus copies, not groups: groups of sizes 3 and 2 give 2 + 1
        // = 3.
        return LibraryScanCompletionSnapshot(
            processedCount = processedCount,
            printReadyCount = assets.count { TimelinePhotoFilter.isReadyToPrint(it.toTimelinePhoto()) },
            duplicatePhotos = duplicateGroups,
            screenshotCount = screenshots,
        )
    }

    private fun LocalAssetScanCompletionProjection.toTimelinePhoto(): TimelinePhoto {
        // Only fields the projection carries are copied, while uri, both dates and displayName get
        // fixed empty, zero or null values.
        return TimelinePhoto(
            id = mediaId,
            uri = "",
            dateAddedEpochSeconds = 0L,
            dateTakenMillis = 0L,
            displayName = null,
            width = width,
            height = height,
            duplicateGroupId = duplicateGroupId,
            shouldFold = shouldFold,
            contentKind = PhotoContentKind.fromRaw(contentKindRaw),
            userMarkedAsPhoto = userMarkedAsPhoto,
            userOverrideRaw = userOverrideRaw,
            printedAtMillis = printedAtMillis,
            isBlurry = isBlurry,
            hasClosedEyes = hasClosedEyes,
        )
    }
}
