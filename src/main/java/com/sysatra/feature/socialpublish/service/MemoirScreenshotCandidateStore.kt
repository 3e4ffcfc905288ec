/*
 * Builds the list of screenshots offered for memoir import. It merges screenshot rows from the
 * local asset table with a live MediaStore scan, then drops any ref that was already imported,
 * ignored by the user, or confirmed as published from an imported screenshot. Both sources use the
 * media id as a string ref, so the candidates and the exclusion sets compare on the same key.
 * Calling ignoreRef stores a ref, and later pendingCandidates calls leave it out. resolveUri turns
 * a stored ref back into a Uri.
 */
package com.sysatra.feature.socialpublish.service

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.MemoirScreenshotIgnoreEntity
import com.sysatra.feature.socialpublish.domain.MemoirScreenshotCandidate
import com.sysatra.feature.socialpublish.domain.MemoirScreenshotPicker
import com.sysatra.feature.socialpublish.domain.ScreenshotPathHeuristic
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class MemoirScreenshotCandidateStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val entryStore: MemoirMaterialEntryStore
) {
    suspend fun pendingCandidates(): List<MemoirScreenshotCandidate> {
        // The three exclusion sources are joined into one set, so filtering needs only one lookup
        // per candidate.
        val excluded = entryStore.importedScreenshotRefs() +
            database.memoirScreenshotIgnoreDao().getAllRefs().toSet() +
            styleLearningScreenshotRefs()
        // A dateTakenMillis of zero or less becomes null, so an unknown capture time is not
        // treated as a real timestamp.
        val localCandidates = database.localAssetDao().getScreenshotAssets(MAX_SCREENSHOTS)
            .map { asset ->
                MemoirScreenshotCandidate(
                    ref = asset.mediaId.toString(),
                    uri = asset.uri,
                    capturedAtMillis = asset.dateTakenMillis.takeIf { it > 0L }
                )
            }

        // Each source may supply up to 300 items, so up to 600 go into the sort. distinctBy keeps
        // the first copy of a ref in sorted order. Filtering runs before take, so up to 300
        // non-excluded candidates are returned, not 300 trimmed before exclusion.
        return MemoirScreenshotPicker
            .sortedByRecency(localCandidates + queryMediaStoreScreenshots())
            .filterNot { candidate -> candidate.ref in excluded }
            .distinctBy { candidate -> candidate.ref }
            .take(MAX_SCREENSHOTS)
    }

    suspend fun ignoreRef(ref: String) {
        database.memoirScreenshotIgnoreDao().insert(MemoirScreenshotIgnoreEntity(ref = ref))
    }

    suspend fun ignoredRefs(): Set<String> = database.memoirScreenshotIgnoreDao().getAllRefs().toSet()

    suspend fun resolveUri(ref: String, fallbackUri: String?): Uri? {
        // Precedence is a non-blank fallback, then a ref that is already a content or file URI,
        // then a numeric id looked up in the local asset table. For example, ref "42" with a blank
        // fallback looks up asset 42. A non-numeric ref with no fallback gives null.
        fallbackUri?.takeIf { it.isNotBlank() }?.let { return Uri.parse(it) }
        if (ref.startsWith("content://") || ref.startsWith("file://")) {
            return Uri.parse(ref)
        }
        val mediaId = ref.toLongOrNull() ?: return null
        return database.localAssetDao().getById(mediaId)?.uri?.let(Uri::parse)
    }

    // Screenshot refs already confirmed as published, leaving out memoir entry fingerprints.
    private suspend fun styleLearningScreenshotRefs(): Set<String> {
        // sourceFingerprintId serves as the ref here, and records with a null or blank id are
        // skipped.
        return database.publishedRecordDao()
            .getConfirmedBySource("imported_screenshot")
            .mapNotNull { record ->
                record.sourceFingerprintId?.takeIf { it.isNotBlank() }
            }
            .filterNot { it.startsWith("memoir-entry:") }
            .toSet()
    }

    private suspend fun queryMediaStoreScreenshots(): List<MemoirScreenshotCandidate> = withContext(Dispatchers.IO) {
        val screenshots = mutableListOf<MemoirScreenshotCandidate>()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.DATE_TAKEN
        )
        // An exception from the query or the cursor is swallowed, and whatever was collected
        // before it is returned, possibly an empty list.
        runCatching {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "${MediaStore.Images.Media.DATE_TAKEN} DESC"
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                // getColumnIndex returns -1 for a missing column, and the checks below then fall
                // back to a null path and a zero date.
                val pathCol = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
                val dateCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
                // The cap counts only rows accepted as screenshots. Because rows come newest-first
                // by DATE_TAKEN, the most recent matches fill it.
                while (cursor.moveToNext() && screenshots.size < MAX_SCREENSHOTS) {
                    val displayName = cursor.getString(nameCol)
                    val relativePath = if (pathCol >= 0) cursor.getString(pathCol) else null
                    val id = cursor.getLong(idCol)
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    ).toString()
                    // The heuristic gets the display name, the relative path and the built content
                    // URI.
                    if (ScreenshotPathHeuristic.isScreenshot(displayName, relativePath, uri)) {
                        val dateTaken = if (dateCol >= 0) cursor.getLong(dateCol) else 0L
                        screenshots.add(
                            MemoirScreenshotCandidate(
                                ref = id.toString(),
                                uri = uri,
                                capturedAtMillis = dateTaken.takeIf { it > 0L }
                            )
                        )
                    }
                }
            }
        }
        screenshots
    }

    private companion object {
        const val MAX_SCREENSHOTS = 300
    }
}
