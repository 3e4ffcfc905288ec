/*
 * Drives the mosaic preview screen. bind stores a presentation and resets state, and
 * refreshComposition then builds a candidate pool, either from a closed list of scope ids or by
 * expanding across the library through semantic similarity. composeAndRender composes the grid off
 * the main thread, loads thumbnails and publishes a rendered preview bitmap through uiState.
 * Template, glyph and curation changes re-run all or part of that path. A generation counter,
 * bumped on every refresh and checked after each suspension, makes superseded jobs drop their
 * results. Save and share export JPEG bytes of the current composition, and each refuses to start
 * while the other's busy flag is set.
 */
package com.sysatra.feature.mosaic.ui

import android.content.Context
import android.util.Log

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.feature.common.MediaStoreAlbumExporter
import com.sysatra.feature.mosaic.R
import com.sysatra.feature.mosaic.domain.MosaicCandidate
import com.sysatra.feature.mosaic.domain.MosaicColorFeature
import com.sysatra.feature.mosaic.domain.MosaicComposePresentation
import com.sysatra.feature.mosaic.domain.MosaicGlyphText
import com.sysatra.feature.mosaic.domain.MosaicPoolExpander
import com.sysatra.feature.mosaic.domain.MosaicSpec
import com.sysatra.feature.mosaic.domain.MosaicTemplate
import com.sysatra.feature.mosaic.rendering.MosaicRenderer
import com.sysatra.feature.mosaic.services.MosaicComposeService

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds presentation, pool and color features as plain mutable fields, so they are read and
 * written from viewModelScope coroutines and public calls, which run on the main dispatcher except
 * for the explicit withContext blocks.
 */
@HiltViewModel
class MosaicPreviewViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val composeService: MosaicComposeService,
    private val albumExporter: MediaStoreAlbumExporter,
) : ViewModel() {

    /**
     * All UI-facing state lives here and changes only through update or direct assignment inside
     * this class.
     */
    private val _uiState = MutableStateFlow(MosaicPreviewUiState())
    val uiState: StateFlow<MosaicPreviewUiState> = _uiState.asStateFlow()

    /**
     * Stays null until bind, and while it is null refreshComposition does nothing.
     */
    private var presentation: MosaicComposePresentation? = null
    /**
     * The last candidate list built by a refresh; composeAndRender filters it, and an empty pool
     * makes recomposeForGlyphChange do nothing.
     */
    private var pool: List<MosaicCandidate> = emptyList()
    /**
     * Supplies solidFallback with a color for any cell whose thumbnail did not load.
     */
    internal var colorFeaturesById: Map<String, MosaicColorFeature> = emptyMap()
    /**
     * Ids removed by replaceCurationPhoto; it only grows until the next bind clears it.
     */
    private var curationExcluded: Set<String> = emptySet()
    /**
     * Incremented by refreshComposition and recomposeForGlyphChange; a job or save compares its
     * captured value against this to learn it has been superseded.
     */
    private var composeGeneration = 0
    private var composeJob: Job? = null
    /**
     * Null when the exporter returned no media id.
     */
    var lastSavedMediaId: Long? = null
        private set
    /**
     * The most recent cache file handed to share; it is not deleted here.
     */
    var pendingShareFile: File? = null
        private set

    /**
     * Resets the UI state to defaults, so template preference and glyph text from a previous
     * presentation are discarded before the first refresh.
     */
    fun bind(presentation: MosaicComposePresentation) {
        this.presentation = presentation
        curationExcluded = emptySet()
        pool = emptyList()
        colorFeaturesById = emptyMap()
        lastSavedMediaId = null
        pendingShareFile = null
        _uiState.value = MosaicPreviewUiState()
        refreshComposition()
    }

    fun selectTemplate(template: MosaicTemplate) {
        // Reselecting the current template returns early and does not rebuild the pool.
        if (_uiState.value.preferredTemplate == template) return
        _uiState.update { it.copy(preferredTemplate = template) }
        refreshComposition()
    }

    /** Stores the typed glyph text as a draft and flags it when it exceeds the budget or hard cap. */
    fun updateGlyphDraft(raw: String) {
        val evaluation = MosaicGlyphText.evaluate(raw)
        // Only the two over-limit outcomes count as invalid; Empty and Accepted drafts both clear
        // the flag.
        val invalid = evaluation is MosaicGlyphText.Evaluation.ExceedsBudget ||
            evaluation == MosaicGlyphText.Evaluation.ExceedsHardCap
        _uiState.update {
            it.copy(glyphDraft = raw, glyphDraftInvalid = invalid)
        }
    }

    /**
     * Applies the draft only when it evaluates as Accepted or Empty; over-limit drafts keep the
     * current glyphText and only set the invalid flag.
     */
    fun commitGlyphDraft() {
        val current = _uiState.value
        when (val evaluation = MosaicGlyphText.evaluate(current.glyphDraft)) {
            is MosaicGlyphText.Evaluation.Accepted -> {
                // When the accepted text already matches glyphText, only the draft is overwritten
                // with evaluation.text, which avoids a needless recompose.
                if (current.glyphText == evaluation.text) {
                    _uiState.update { it.copy(glyphDraft = evaluation.text, glyphDraftInvalid = false) }
                    return
                }
                _uiState.update {
                    it.copy(
                        glyphDraft = evaluation.text,
                        glyphText = evaluation.text,
                        glyphDraftInvalid = false,
                    )
                }
                recomposeForGlyphChange()
            }
            // An empty draft falls back to the fixed glyph literal used below, and it recomposes
            // only if that literal differs from the current text.
            MosaicGlyphText.Evaluation.Empty -> {
                if (current.glyphText == "\u7231") {
                    _uiState.update { it.copy(glyphDraft = "\u7231", glyphDraftInvalid = false) }
                    return
                }
                _uiState.update {
                    it.copy(
                        glyphDraft = "\u7231",
                        glyphText = "\u7231",
                        glyphDraftInvalid = false,
                    )
                }
                recomposeForGlyphChange()
            }
            is MosaicGlyphText.Evaluation.ExceedsBudget,
            MosaicGlyphText.Evaluation.ExceedsHardCap,
            -> _uiState.update { it.copy(glyphDraftInvalid = true) }
        }
    }

    /**
     * Excludes the photo in the first cell and rebuilds the pool, so the next composition cannot
     * reuse it; it returns early with no composition, no cells, or a cell without an identifier.
     */
    fun replaceCurationPhoto() {
        val cell = _uiState.value.composition?.cells?.firstOrNull() ?: return
        val photoId = cell.photoIdentifier ?: return
        curationExcluded = curationExcluded + photoId
        refreshComposition()
    }

    fun saveToPhotos() {
        val composition = _uiState.value.composition ?: return
        if (_uiState.value.isSaving || _uiState.value.isExporting) return
        // Captured before the export so the checks after each suspension can tell whether the
        // composition was refreshed in the meantime.
        val generation = composeGeneration
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, messageResId = null) }
            // The canvas side comes from the service and the output pixel side is derived from it
            // and the grid size by MosaicSpec.
            val canvasSide = composeService.albumSaveCanvasSide()
            val targetPixelSide = MosaicSpec.albumSavePixelSide(
                gridPerSide = composition.gridPerSide,
                canvasSide = canvasSide,
            )
            val bytes = composeService.exportJpegGrouped(
                composition = composition,
                canvasSide = canvasSide,
                maxBytes = 12 * 1024 * 1024,
                pixelSide = targetPixelSide,
            )
            // A superseded save quietly clears the busy flag and shows no message, because the
            // exported bytes belong to an outdated composition.
            if (generation != composeGeneration) {
                _uiState.update { it.copy(isSaving = false) }
                return@launch
            }
            if (bytes == null) {
                _uiState.update { it.copy(isSaving = false, messageResId = R.string.mosaic_save_failed) }
                return@launch
            }
            // The millisecond timestamp makes each save's name distinct unless two saves happen
            // within the same millisecond.
            val displayName = "mosaic-${System.currentTimeMillis()}"
            val mediaId = albumExporter.writeJpegReturningMediaId(
                fingerprintId = displayName,
                jpegBytes = bytes,
                folderName = "Mosaic",
            )
            // At this point the image may already be written, but a superseded save neither
            // records its media id nor reports a message.
            if (generation != composeGeneration) {
                _uiState.update { it.copy(isSaving = false) }
                return@launch
            }
            lastSavedMediaId = mediaId
            _uiState.update {
                it.copy(
                    isSaving = false,
                    messageResId = if (mediaId != null) R.string.mosaic_saved else R.string.mosaic_save_failed,
                )
            }
        }
    }

    /**
     * Exports with the service's default parameters, writes the bytes to a cache subfolder and
     * hands a chooser Intent to onReady; unlike saveToPhotos, it performs no generation check.
     */
    fun share(onReady: (android.content.Intent) -> Unit) {
        val composition = _uiState.value.composition ?: return
        if (_uiState.value.isExporting || _uiState.value.isSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(isExporting = true) }
            val bytes = composeService.exportJpegGrouped(composition)
            if (bytes == null) {
                // A failed export reuses the save-failed message.
                _uiState.update { it.copy(isExporting = false, messageResId = R.string.mosaic_save_failed) }
                return@launch
            }
            // File creation and writing run on the IO dispatcher; the directory is created when it
            // is absent.
            val outputFile: File = withContext(Dispatchers.IO) {
                val cacheDir = File(context.cacheDir, "mosaic_share")
                cacheDir.mkdirs()
                val shareFile = File(cacheDir, "mosaic_${System.currentTimeMillis()}.jpg")
                shareFile.writeBytes(bytes)
                shareFile
            }
            pendingShareFile = outputFile
            // The authority must match a FileProvider declared with that name, and the file must
            // lie under a path it exposes.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                outputFile,
            )
            val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(android.content.Intent.EXTRA_STREAM, uri)
                // Without this flag the receiving app could not open the content URI.
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            _uiState.update { it.copy(isExporting = false, shareReady = true) }
            onReady(
                android.content.Intent.createChooser(
                    shareIntent,
                    context.getString(R.string.mosaic_share_chooser),
                ),
            )
        }
    }

    /**
     * Cancels any running compose job, claims a new generation and clears the preview, then picks
     * the closed pool whenever libraryScopeAssetIds is non-null, even when it is empty.
     */
    private fun refreshComposition() {
        val bound = presentation ?: return
        composeJob?.cancel()
        val generation = ++composeGeneration
        _uiState.update {
            it.copy(loadState = MosaicLoadState.LOADING, messageResId = null, previewBitmap = null)
        }
        composeJob = viewModelScope.launch {
            val scopeIds = bound.libraryScopeAssetIds
            if (scopeIds != null) {
                refreshClosedPool(generation, bound, scopeIds)
            } else {
                refreshLibraryPool(generation, bound)
            }
        }
    }

    internal suspend fun refreshClosedPool(
        generation: Int,
        bound: MosaicComposePresentation,
        scopeIds: List<String>,
    ) {
        // Representatives are placed ahead of the scope ids before deduplication.
        val allIds = MosaicComposePoolPolicyDedupe.ordered(bound.representativeAssetIds + scopeIds)
        val embeddings = composeService.storedEmbeddings(allIds)
        val declared = composeService.storedColorFeatures(allIds)
        // Ids without a stored color feature are computed and persisted before the staleness
        // check, so even a superseded job leaves its work cached.
        val missing = allIds.filter { declared[it] == null }
        val computed = composeService.bulkColorFeatures(missing)
        if (computed.isNotEmpty()) {
            composeService.persistColorFeatures(computed)
        }
        val merged = declared + computed
        if (isStale(generation)) return
        colorFeaturesById = merged
        val representative = bound.representativeAssetIds.toSet()
        // Every id becomes a candidate, even one with a null color feature or embedding.
        pool = allIds.map { id ->
            MosaicCandidate(
                localIdentifier = id,
                colorFeature = merged[id],
                semanticEmbedding = embeddings[id],
                isRepresentative = id in representative,
            )
        }
        composeAndRender(generation)
    }

    /**
     * Ranks every library embedding against an anchor derived from the representatives, keeps a
     * budgeted top set that excludes the representatives, attaches color features, and lets the
     * service expand the final pool.
     */
    internal suspend fun refreshLibraryPool(
        generation: Int,
        bound: MosaicComposePresentation,
    ) {
        val repEmbeddings = composeService.storedEmbeddings(bound.representativeAssetIds)
        val allEmbeddings = composeService.allLibraryEmbeddings()
        val representatives = bound.representativeAssetIds.map { id ->
            MosaicCandidate(
                localIdentifier = id,
                colorFeature = null,
                semanticEmbedding = repEmbeddings[id],
                isRepresentative = true,
            )
        }
        val representativeIds = representatives.map { it.localIdentifier }
        val repSet = representativeIds.toSet()
        val anchor = MosaicPoolExpander.semanticAnchor(representatives)
        val target = MosaicPoolExpander.semanticBudget(MosaicPoolExpander.defaultTargetPoolSize, representatives.size)
        // Sorting the keys gives semanticTop the same input order on every run, independent of map
        // iteration order.
        val semanticPool = allEmbeddings.keys.sorted().mapNotNull { id ->
            val vec = allEmbeddings[id] ?: return@mapNotNull null
            MosaicCandidate(localIdentifier = id, colorFeature = null, semanticEmbedding = vec)
        }
        val topSemantic = MosaicPoolExpander.semanticTop(
            candidates = semanticPool,
            anchor = anchor,
            count = target,
            excluding = repSet,
        )
        val poolIds = topSemantic.map { it.localIdentifier } + representativeIds
        val declared = composeService.storedColorFeatures(poolIds)
        val missing = poolIds.filter { declared[it] == null }
        val computed = composeService.bulkColorFeatures(missing)
        if (computed.isNotEmpty()) {
            composeService.persistColorFeatures(computed)
        }
        val merged = declared + computed
        if (isStale(generation)) return
        colorFeaturesById = merged
        val enrichedRepresentatives = representatives.map { c ->
            c.copy(colorFeature = merged[c.localIdentifier])
        }
        // Semantic candidates without a color feature are dropped, while the representatives are
        // kept even when their feature is null.
        val rankedWithColor = topSemantic.mapNotNull { c ->
            val feature = merged[c.localIdentifier] ?: return@mapNotNull null
            c.copy(colorFeature = feature)
        }
        pool = composeService.expandLibraryPool(enrichedRepresentatives, rankedWithColor)
        composeAndRender(generation)
    }

    /**
     * Reuses the existing pool instead of refetching it; with no pool yet, the pending first
     * refresh will read the new glyph text from state anyway.
     */
    private fun recomposeForGlyphChange() {
        if (pool.isEmpty()) return
        composeJob?.cancel()
        val generation = ++composeGeneration
        _uiState.update {
            it.copy(loadState = MosaicLoadState.LOADING, messageResId = null, previewBitmap = null)
        }
        composeJob = viewModelScope.launch {
            composeAndRender(generation)
        }
    }

    /**
     * Reads exclusions, template and glyph from the current state, composes on the Default
     * dispatcher, then renders unless the mode is GUIDE or there are no cells.
     */
    private suspend fun composeAndRender(generation: Int) {
        val effectivePool = if (curationExcluded.isEmpty()) {
            pool
        } else {
            pool.filterNot { it.localIdentifier in curationExcluded }
        }
        // Taking one snapshot keeps the template and glyph from the same moment in the state.
        val uiSnapshot = _uiState.value
        val result = withContext(Dispatchers.Default) {
            composeService.compose(
                pool = effectivePool,
                preferredTemplate = uiSnapshot.preferredTemplate,
                glyphText = uiSnapshot.glyphText,
                allowsElevatedReuse = presentation?.allowsElevatedReuse == true,
            )
        }
        if (isStale(generation)) return
        val composition = result.composition
        Log.i(
            "MosaicPreview",
            "composed mode=${composition.mode} template=${composition.template} tier=${composition.tier} " +
                "cells=${composition.cells.size} pool=${effectivePool.size} " +
                "preferred=${uiSnapshot.preferredTemplate}",
        )
        _uiState.update { it.copy(composition = composition) }
        if (composition.mode == com.sysatra.feature.mosaic.domain.MosaicSingleMode.GUIDE ||
            composition.cells.isEmpty()
        ) {
            // These cases count as finished with no bitmap, so the UI must handle READY with a
            // null preview.
            _uiState.update { it.copy(loadState = MosaicLoadState.READY, previewBitmap = null) }
            return
        }
        val previewSide = MosaicSpec.previewPixelSide(composition.mode)
        val curationAnchor = composition.mode == com.sysatra.feature.mosaic.domain.MosaicSingleMode.CURATION
        // Curation previews get a longer thumbnail load timeout.
        val anchorTimeoutMs = if (curationAnchor) 5000L else 1000L
        val cellThumbs = composeService.loadThumbnails(
            composition.cells.map { it.photoIdentifier }.distinct(),
            previewSide,
            anchorTimeoutMs,
        )
        if (isStale(generation)) return
        val bitmap = MosaicRenderer.renderGrouped(
            composition = composition,
            canvasSide = 1080,
        ) { id ->
            cellThumbs[id] ?: composeService.solidFallback(colorFeaturesById[id])
        }
        // The new bitmap is recycled when this job is stale, since nothing else holds a reference
        // to it.
        if (isStale(generation)) {
            bitmap?.recycle()
            return
        }
        _uiState.update { it.copy(previewBitmap = bitmap, loadState = MosaicLoadState.READY) }
    }

    /**
     * True once a later refresh or glyph recompose has claimed a newer generation.
     */
    private fun isStale(generation: Int): Boolean = generation != composeGeneration

    override fun onCleared() {
        // Releases the bitmap currently published in the preview when the ViewModel is cleared.
        _uiState.value.previewBitmap?.recycle()
        super.onCleared()
    }
}
