/*
 * Loads a saved memoir record by the id from saved state, resolves its photo refs into thumbnails,
 * place captions and display blocks, and publishes everything through one MemoirReaderUiState
 * flow. Every user action (copy, delete, export, share, picking illustrations, continuing to edit)
 * is a function that rewrites fields of that single state, so dialog visibility, busy and error
 * flags all live there. Export renders bitmaps on Dispatchers.Default and keeps them in state
 * until dismissExport recycles them. Save and share read those held bitmaps, so they only do
 * anything between a successful export and its dismissal. Changing illustrations and continuing to
 * edit both need an access token and go through the draft handoff, which hands a resume payload
 * back to the caller.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.common.MediaStoreAlbumExporter
import com.sysatra.feature.shared.ShareImageExporter
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirExportBranding
import com.sysatra.feature.socialpublish.memoir.domain.MemoirExportDisplayNamePolicy
import com.sysatra.feature.socialpublish.memoir.domain.MemoirIllustrationEdit
import com.sysatra.feature.socialpublish.memoir.domain.MemoirPlainTextRenderer
import com.sysatra.feature.socialpublish.memoir.domain.MemoirReaderContent
import com.sysatra.feature.socialpublish.memoir.domain.MemoirRecordAssembler
import com.sysatra.feature.socialpublish.memoir.export.MemoirLongImageRenderer
import com.sysatra.feature.socialpublish.memoir.export.MemoirLongImageRendererError
import com.sysatra.feature.socialpublish.memoir.service.MemoirDraftHandoff
import com.sysatra.feature.socialpublish.service.LongformHistoryResumePayload
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class MemoirReaderViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext internal val appContext: Context,
    private val store: MemoirGenerationStore,
    private val timelineStore: MemoryTimelineStore,
    private val shareImageExporter: ShareImageExporter,
    internal val albumExporter: MediaStoreAlbumExporter,
    private val tokenStore: AuthTokenStore,
    private val handoff: MemoirDraftHandoff,
    private val database: SysaTraDatabase,
) : ViewModel() {

    /**
     * A missing "recordId" argument becomes an empty string rather than null, and load treats it
     * like any other id; the screen is marked missing only if the store returns no record for it.
     */
    internal val recordId: String = savedStateHandle.get<String>("recordId").orEmpty()

    /**
     * Every write goes through update with copy, so the coroutines launched below change only
     * their own fields and do not overwrite each other's results.
     */
    internal val _state = MutableStateFlow(MemoirReaderUiState())
    val state: StateFlow<MemoirReaderUiState> = _state.asStateFlow()

    init {
        // Runs once per ViewModel instance; until load finishes, loaded stays false, and record
        // stays null if no record is found.
        viewModelScope.launch { load() }
    }

    fun copyFull(context: Context) {
        val st = _state.value
        // The full text is rendered from the title and blocks already in state. Unlike copyTitle,
        // this sets copied to "full" so the UI can confirm the copy.
        copy(context, MemoirPlainTextRenderer.plainText(st.title, st.blocks))
        _state.update { it.copy(copied = "full") }
    }

    fun copyTitle(context: Context) {
        copy(context, _state.value.title)
    }

    fun dismissCopied() {
        _state.update { it.copy(copied = null) }
    }

    fun presentDelete() {
        _state.update { it.copy(showDelete = true) }
    }

    fun dismissDelete() {
        _state.update { it.copy(showDelete = false) }
    }

    fun dismissError() {
        _state.update { it.copy(error = null) }
    }

    fun dismissSaved() {
        _state.update { it.copy(savedCount = null, savedKind = null) }
    }

    fun dismissExport() {
        // Pages are recycled before the list is cleared. A shareExport still compressing them then
        // fails with IllegalStateException, which it catches.
        _state.value.exportBitmaps.forEach { bitmap ->
            if (!bitmap.isRecycled) bitmap.recycle()
        }
        _state.update { it.copy(exportKind = null, exportBitmaps = emptyList()) }
    }

    /**
     * onDeleted runs only after remove returns. It never runs if viewModelScope is cancelled
     * first.
     */
    fun delete(onDeleted: () -> Unit) {
        viewModelScope.launch {
            store.remove(recordId)
            onDeleted()
        }
    }

    /** Renders the memoir for [kind] and holds the resulting bitmaps. */
    fun export(kind: MemoirExportKind) {
        viewModelScope.launch {
            // Clears any earlier error so a stale message is not shown while the new render runs.
            _state.update { it.copy(exporting = true, error = null) }
            runCatching {
                // Rendering is CPU-heavy, so it runs off the main thread. runCatching turns any
                // thrown renderer error into the failure branch instead of crashing the scope.
                withContext(Dispatchers.Default) { render(kind) }
            }.onSuccess { images ->
                _state.update {
                    it.copy(exporting = false, exportBitmaps = images, exportKind = kind)
                }
            }.onFailure { error ->
                _state.update {
                    // The error key encodes the failure kind. For example, XhsPageLimitExceeded
                    // with needed 12 and max 9 becomes "xhs_too_many:12:9", and an unrecognised
                    // exception becomes "failed".
                    it.copy(exporting = false, error = exportErrorKey(error))
                }
            }
        }
    }

    fun saveExport(onSaved: (List<Uri>) -> Unit) {
        val bitmaps = _state.value.exportBitmaps
        // Nothing has been exported, or the export was dismissed, so there is nothing to save.
        if (bitmaps.isEmpty()) return
        viewModelScope.launch {
            // saveBitmapExport writes the pages to the album and sets savedCount, or the error
            // when nothing was saved; onSaved is called only after a save.
            saveBitmapExport(bitmaps, this@MemoirReaderViewModel, onSaved)
        }
    }

    fun shareExport(onReady: (Intent) -> Unit) {
        val bitmaps = _state.value.exportBitmaps
        if (bitmaps.isEmpty()) return
        viewModelScope.launch {
            // The share folder is wiped and recreated on each share. Otherwise, after a 5-page
            // share, a later 3-page share would leave memoir_3 and memoir_4 on disk.
            val cacheDir = File(appContext.cacheDir, "memoir_share").apply {
                deleteRecursively()
                mkdirs()
            }
            val uris = try { withContext(Dispatchers.IO) {
                // Write each page as a JPEG into the share cache and expose it via FileProvider.
                bitmaps.mapIndexed { index, bitmap ->
                    val file = File(cacheDir, "memoir_$index.jpg")
                    // Each page is compressed to JPEG at quality 90, and use closes the stream
                    // even if compress throws.
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    // The authority must match a FileProvider declared as the package name plus
                    // ".fileprovider"; otherwise getUriForFile throws.
                    FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file)
                }
            } } catch (e: IllegalStateException) {
                // The pages were recycled when the sheet was dismissed, so nothing is left to share.
                return@launch
            }
            if (uris.isEmpty()) return@launch
            // One page goes out as ACTION_SEND with a single stream; two or more use
            // ACTION_SEND_MULTIPLE with the whole list.
            val intent = if (uris.size == 1) {
                Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, uris.first())
                    // The URI is also put in clipData so that FLAG_GRANT_READ_URI_PERMISSION
                    // grants the receiving app read access to it.
                    clipData = ClipData.newUri(appContext.contentResolver, "memoir", uris.first())
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                    type = "image/jpeg"
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                    // The first URI seeds the ClipData and the rest are appended, so every shared
                    // page is covered by the read grant.
                    clipData = ClipData.newUri(appContext.contentResolver, "memoir", uris.first()).apply {
                        uris.drop(1).forEach { addItem(ClipData.Item(it)) }
                    }
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
            // Wrapping the intent in a chooser titled from a string resource lets the user pick
            // the target app each time.
            onReady(
                Intent.createChooser(intent, appContext.getString(R.string.memoir_share_saved_share_action)),
            )
        }
    }

    private suspend fun load() {
        val record = store.get(recordId)
        if (record == null) {
            _state.update { it.copy(loaded = true, missing = true) }
            return
        }
        // The decoded ref order is kept as orderedRefs and drives block layout, the cover fallback
        // and later handoffs.
        val refs = store.decodeRefs(record)
        val thumbs = timelineStore.thumbs(refs)
        val timeline = timelineStore.loadPersisted()
        // Each ref gets a caption from the first persisted timeline event that contains it. The
        // location prefers the event's city, then the thumb's place name. The country is dropped
        // when it equals the city, so a city and country both named X show X once. The time
        // prefers the photo's own date over the event start.
        val captions = refs.associateWith { ref ->
            val event = timeline?.events?.firstOrNull { ref in it.photoRefs }
            MemoirRecordAssembler.PlaceCaption(
                locationLabel = event?.cityName ?: thumbs[ref]?.placeName,
                countryLabel = event?.countryName?.takeIf { it != event.cityName },
                takenAtMillis = thumbs[ref]?.dateTakenMillis ?: event?.startDateMillis,
            )
        }
        val blocks = MemoirReaderContent.displayBlocks(
            blocksJson = record.blocksJson,
            orderedRefs = refs,
            placeByRef = captions,
        )
        // If the record has a blank coverRef, the first ref becomes the cover, or an empty string
        // when there are no refs. The illustration cap is derived from the photo count, length
        // preset and any persisted cap.
        _state.update {
            it.copy(
                loaded = true,
                record = record,
                title = record.title,
                coverRef = record.coverRef.ifBlank { refs.firstOrNull().orEmpty() },
                orderedRefs = refs,
                illustrationCap = MemoirIllustrationEdit.currentCap(
                    photoCount = refs.size,
                    lengthPreset = record.lengthPreset,
                    persistedCap = record.photoCap,
                ),
                blocks = blocks,
                thumbs = thumbs,
                refByAssetId = MemoirReaderContent.refByAssetId(refs),
            )
        }
    }

    fun openIllustrationPicker() {
        val record = _state.value.record ?: return
        viewModelScope.launch {
            // The record's years filter the candidate pool; an empty year set admits photos from
            // every event.
            val years = store.decodeYears(record).toSet()
            val timelinePool = timelineStore.loadPersisted()
            val currentRefs = _state.value.orderedRefs
            // Current refs go in first so they stay selectable even when they fall outside the
            // years. distinct then removes any timeline duplicates of them.
            val poolRefs = buildList {
                addAll(currentRefs)
                timelinePool?.events.orEmpty().forEach { event ->
                    event.photoRefs.forEach { ref ->
                        val eventYear = Calendar.getInstance()
                            .apply { timeInMillis = event.startDateMillis }
                            .get(Calendar.YEAR)
                        // The event year comes from its start date in the device's default time
                        // zone, so an event starting near midnight on New Year's Eve can fall into
                        // either year depending on the zone.
                        if (years.isEmpty() || eventYear in years) add(ref)
                    }
                }
            }.distinct()
            val poolThumbs = timelineStore.thumbs(poolRefs)
            // Candidates with no thumb or no date get 0 and sort to the front. sortedBy is stable,
            // so ties keep their pool order.
            val items = poolRefs.map { ref ->
                MemoirGenerationPhotoItem(
                    ref = ref,
                    thumb = poolThumbs[ref],
                    takenAtMillis = poolThumbs[ref]?.dateTakenMillis ?: 0L,
                )
            }.sortedBy { it.takenAtMillis }
            // Pool thumbs are merged into the existing map rather than replacing it, so the
            // reader's own thumbs stay available.
            _state.update {
                it.copy(
                    thumbs = it.thumbs + poolThumbs,
                    pickerCandidates = items,
                    showIllustrationPicker = true,
                )
            }
        }
    }

    fun dismissIllustrationPicker() {
        _state.update { it.copy(showIllustrationPicker = false) }
    }

    /** Dismisses the illustration notice. */
    fun dismissIllustrationNotice() {
        _state.update { it.copy(illustrationNotice = null) }
    }

    /**
     * Applies the picker selection: notes when nothing needs regenerating, otherwise requests
     * a handoff that returns a [LongformHistoryResumePayload].
     */
    fun applyIllustrationSelection(
        newRefs: List<String>,
        onReady: (LongformHistoryResumePayload) -> Unit,
    ) {
        val record = _state.value.record ?: return
        val illustrationCap = _state.value.illustrationCap
        // The edit is computed against the refs and cap currently shown; its requiresRegenerate
        // flag decides whether a handoff is needed at all.
        val edit = MemoirIllustrationEdit.make(
            currentRefs = _state.value.orderedRefs,
            newRefs = newRefs,
            currentCap = illustrationCap,
        )
        // The picker closes before any check, so it is dismissed even when the selection is
        // unchanged or the user is not signed in.
        _state.update { it.copy(showIllustrationPicker = false) }
        if (!edit.requiresRegenerate) {
            _state.update { it.copy(illustrationNotice = "unchanged") }
            return
        }
        // The token is only checked for presence here; the handoff itself does not receive it from
        // this call.
        val token = tokenStore.peekAccessToken()
        if (token.isNullOrBlank()) {
            _state.update { it.copy(error = "unauthorized") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            // A changed cap is saved before the handoff, so it stays saved even if the handoff
            // then fails.
            if (edit.cap != illustrationCap) {
                store.updateEditingPreferences(record.id, edit.cap)
            }
            // Hashes are looked up for the new order, not the old one, so newly picked photos are
            // included.
            val pHashByRef = phashByRef(edit.orderedRefs)
            when (
                val outcome = handoff.request(
                    record = record,
                    orderedRefs = edit.orderedRefs,
                    phashByRef = pHashByRef,
                )
            ) {
                is MemoirDraftHandoff.Outcome.Success -> {
                    _state.update { it.copy(busy = false) }
                    onReady(outcome.payload)
                }
                is MemoirDraftHandoff.Outcome.Failed -> {
                    _state.update {
                        it.copy(
                            busy = false,
                            error = when (outcome.failure) {
                                MemoirDraftHandoff.Failure.DraftGone -> "draft_gone"
                                MemoirDraftHandoff.Failure.Unavailable -> "unavailable"
                            },
                        )
                    }
                }
            }
        }
    }

    /** Requests a handoff of the record with its current refs to continue editing. */
    fun continueEditing(onReady: (LongformHistoryResumePayload) -> Unit) {
        val record = _state.value.record ?: return
        val token = tokenStore.peekAccessToken()
        if (token.isNullOrBlank()) {
            _state.update { it.copy(error = "unauthorized") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            val refs = _state.value.orderedRefs
            val pHashByRef = phashByRef(refs)
            when (
                val outcome = handoff.request(
                    record = record,
                    orderedRefs = refs,
                    phashByRef = pHashByRef,
                )
            ) {
                is MemoirDraftHandoff.Outcome.Success -> {
                    _state.update { it.copy(busy = false) }
                    onReady(outcome.payload)
                }
                is MemoirDraftHandoff.Outcome.Failed -> {
                    // Only this path clears the stored published-draft token when the draft is
                    // gone. applyIllustrationSelection reports the same error but leaves the token
                    // in place.
                    if (outcome.failure is MemoirDraftHandoff.Failure.DraftGone) {
                        store.clearPublishedDraftToken(record.id)
                    }
                    _state.update {
                        it.copy(
                            busy = false,
                            error = when (outcome.failure) {
                                MemoirDraftHandoff.Failure.DraftGone -> "draft_gone"
                                MemoirDraftHandoff.Failure.Unavailable -> "unavailable"
                            },
                        )
                    }
                }
            }
        }
    }

    /** Local pHash map for the handoff; refs without a stored hash are omitted. */
    private suspend fun phashByRef(refs: List<String>): Map<String, String> {
        val dao = database.localAssetDao()
        return refs.mapNotNull { ref ->
            val id = ref.toLongOrNull() ?: return@mapNotNull null
            val hash = dao.getById(id)?.pHash?.trim().takeIf { !it.isNullOrEmpty() }
                ?: return@mapNotNull null
            ref to hash
        }.toMap()
    }

    internal suspend fun render(kind: MemoirExportKind): List<android.graphics.Bitmap> {
        // The state is read once, so blocks, thumbs and refs stay consistent for the whole render
        // even if state changes meanwhile.
        val st = _state.value
        // JPEG bytes and thumb sizes per image block, keyed by asset id.
        val imageMap = mutableMapOf<String, ByteArray>()
        val sizeMap = mutableMapOf<String, Pair<Int, Int>>()
        for (block in st.blocks) {
            // An image block reaches the maps only if it has an asset id, that id maps to a ref,
            // and the exporter returns JPEG bytes. A block that fails any step is simply absent
            // from the maps.
            if (block.kind != "image") continue
            val assetId = block.imageAssetId ?: continue
            val ref = st.refByAssetId[assetId] ?: continue
            val bytes = shareImageExporter.exportJpeg(ref) ?: continue
            imageMap[assetId] = bytes
            val thumb = st.thumbs[ref]
            // A missing thumb yields a 0-by-0 size; only the XhsPages renderer receives sizeMap.
            sizeMap[assetId] = (thumb?.width ?: 0) to (thumb?.height ?: 0)
        }
        val appName = appContext.getString(R.string.memoir_poster_app_name)
        val wordmark = appContext.getString(R.string.memoir_share_card_wordmark)
        val displayName = tokenStore.getDisplayName()
        // A byline is built only for a real display name; a null name or a placeholder omits it.
        val byline = if (!MemoirExportDisplayNamePolicy.isPlaceholder(displayName) && displayName != null) {
            appContext.getString(R.string.memoir_share_card_byline, displayName, appName)
        } else {
            null
        }
        val tagline = appContext.getString(R.string.memoir_share_card_tagline)
        val qrCaption = appContext.getString(R.string.memoir_share_card_qr_caption, appName)
        val footerCta = appContext.getString(R.string.memoir_share_footer_cta, appName)
        // The final flag is true for LongImage and GridPages and false only for XhsPages.
        val branding = MemoirExportBranding(
            byline,
            wordmark,
            tagline,
            qrCaption,
            footerCta,
            kind != MemoirExportKind.XhsPages,
        )
        // LongImage yields exactly one bitmap, wrapped in a list so every kind returns the same
        // type.
        return when (kind) {
            MemoirExportKind.LongImage ->
                listOf(MemoirLongImageRenderer.render(st.title, branding, st.blocks, imageMap))
            MemoirExportKind.GridPages ->
                MemoirLongImageRenderer.renderGrid(st.title, branding, st.blocks, imageMap)
            MemoirExportKind.XhsPages ->
                MemoirLongImageRenderer.renderXhs(st.title, branding, st.blocks, imageMap, sizeMap)
        }
    }

    private fun copy(context: Context, text: String) {
        // Uses the caller's context rather than appContext to reach the clipboard service.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("memoir", text))
    }

    /**
     * Renderer errors map to stable string keys kept in state.error; any other throwable collapses
     * to "failed".
     */
    private fun exportErrorKey(error: Throwable): String = when (error) {
        is MemoirLongImageRendererError.TooTall -> "too_long"
        is MemoirLongImageRendererError.XhsPageLimitExceeded ->
            "xhs_too_many:${error.needed}:${error.max}"
        is MemoirLongImageRendererError.XhsBlockTooTall -> "xhs_too_long"
        else -> "failed"
    }
}
