/*
 * Builds a wishlist export preview, either a poster or moments images, and keeps the bitmaps it
 * produces alive only as long as something still uses them. open stores the inputs and calls
 * render. render loads photos, link signals and stored covers and exports in viewModelScope, then
 * publishes the result into uiState, using a generation counter to drop stale results. Cover and
 * photo edits write to the store and patch the cities in state, while map-framing changes trigger
 * a quiet re-render. Every recycle checks by identity against the shown preview, toSave,
 * retiredPreview and savingBitmaps, so a bitmap shared between them is never freed early.
 */
package com.sysatra.feature.wishlist

import android.content.Context
import android.graphics.Bitmap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.feature.common.JpegShare
import com.sysatra.feature.map.TiandituCamera
import com.sysatra.feature.wishlist.domain.WishlistExportCity
import com.sysatra.feature.wishlist.domain.WishlistExportKind
import com.sysatra.feature.wishlist.domain.WishlistExportPhoto
import com.sysatra.feature.wishlist.domain.WishlistExportPlace
import com.sysatra.feature.wishlist.domain.WishlistPosterLeg
import com.sysatra.feature.wishlist.domain.WishlistPosterPlace
import com.sysatra.feature.wishlist.domain.wishlistExportAdjustPlaces
import com.sysatra.feature.wishlist.domain.wishlistExportCanSave
import com.sysatra.feature.wishlist.domain.wishlistExportTogglePhoto

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class WishlistExportPreviewViewModel @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val footprint: WishlistLocalFootprint,
    private val store: WishlistCityExportStore,
    private val photoLinks: WishlistPhotoLinks,
) : ViewModel() {
    private val _state = MutableStateFlow(WishlistExportUiState())
    val uiState: StateFlow<WishlistExportUiState> = _state.asStateFlow()

    /**
     * Set by open and read by every later render, so retry and quiet refreshes reuse the last
     * opened wishlist's data.
     */
    private var wishlistId = ""
    private var title = ""
    private var description = ""
    private var categoryLabel = ""
    private var places: List<WishlistExportPlace> = emptyList()
    private var posterPlaces: List<WishlistPosterPlace> = emptyList()
    private var routeLegs: List<WishlistPosterLeg> = emptyList()
    private var routeEnabled = false
    private var filterCaption: String? = null
    /**
     * A null value lets the renderer choose the framing. open clears it so a newly opened wishlist
     * never inherits the previous framing.
     */
    private var mapCameraOverride: TiandituCamera? = null
    private var isPublic = false
    /**
     * Bitmaps from the last successful render. save and share work on snapshots of this list, so
     * replacing it does not affect a save already running.
     */
    private var toSave: List<Bitmap> = emptyList()
    // 被替换下来的旧预览，推迟到下一次替换时再回收。
    private var retiredPreview: Bitmap? = null
    // 正在写入的保存位图，写完之前不回收。
    private val savingBitmaps = mutableListOf<Bitmap>()
    /**
     * Each render increments this and captures the value. A coroutine that finds a newer value
     * drops its result, so only the latest request reaches the state.
     */
    private var renderGeneration = 0

    /**
     * Runs a non-quiet render, which retires the shown preview and resets the state to Loading
     * before the new images arrive.
     */
    fun open(
        wishlistId: String,
        title: String,
        description: String,
        filterCaption: String?,
        categoryLabel: String,
        isPublic: Boolean,
        routeEnabled: Boolean,
        places: List<WishlistExportPlace>,
        posterPlaces: List<WishlistPosterPlace>,
        routeLegs: List<WishlistPosterLeg>,
        kind: WishlistExportKind,
    ) {
        mapCameraOverride = null
        this.wishlistId = wishlistId
        this.title = title
        this.description = description
        this.filterCaption = filterCaption
        this.categoryLabel = categoryLabel
        this.isPublic = isPublic
        this.routeEnabled = routeEnabled
        this.places = places
        this.posterPlaces = posterPlaces
        this.routeLegs = routeLegs
        render(kind, quiet = false)
    }

    /**
     * Re-renders the current kind with a full Loading reset and the same stored inputs.
     */
    fun retry() = render(_state.value.kind, quiet = false)

    fun applyMapFraming(camera: TiandituCamera) {
        // Does nothing until a render has produced a camera, because failed and loading states set
        // mapCamera to null.
        val current = _state.value.mapCamera ?: return
        // A camera that matches the rendered one causes no re-render.
        if (wishlistExportMapCamerasMatch(current, camera)) return
        mapCameraOverride = camera
        render(_state.value.kind, quiet = true)
    }

    fun resetMapFraming() {
        // Without an override there is nothing to reset, so no render is started.
        if (mapCameraOverride == null) return
        mapCameraOverride = null
        render(_state.value.kind, quiet = true)
    }

    fun pick(poiId: String?) {
        // Refreshes only when a picker that was open is being closed with null. Cover and photo
        // edits made while picking only patch the cities, and this quiet render draws them into
        // the preview.
        val shouldRefresh = poiId == null && _state.value.pickingPoiId != null
        _state.update { it.copy(pickingPoiId = poiId) }
        if (shouldRefresh) render(_state.value.kind, quiet = true)
    }

    fun setCover(poiId: String, assetId: String) {
        val clean = assetId.trim()
        // A blank or whitespace-only asset id is ignored. The trimmed id is what gets stored and
        // shown.
        if (clean.isEmpty()) return
        store.setCover(wishlistId, poiId, clean)
        updateCity(poiId) { it.copy(coverId = clean) }
    }

    fun togglePosterPhoto(poiId: String, photoId: String) {
        // An unknown poiId is ignored, and an unchanged toggle result skips both the store write
        // and the state update.
        val city = _state.value.cities.find { it.poiId == poiId } ?: return
        val current = city.resolution.exportIds
        val next = wishlistExportTogglePhoto(city.poolIds, current, photoId)
        if (next == current) return
        store.setExports(wishlistId, poiId, next)
        updateCity(poiId) { it.copy(exportIds = next) }
    }

    fun resetCover(poiId: String) {
        // Clears the stored choice and sets coverId to null in state to match the store.
        store.clearCover(wishlistId, poiId)
        updateCity(poiId) { it.copy(coverId = null) }
    }

    fun resetExports(poiId: String) {
        // Clears the stored choice and sets exportIds to null in state to match the store.
        store.clearExports(wishlistId, poiId)
        updateCity(poiId) { it.copy(exportIds = null) }
    }

    /**
     * Replaces only the cities with a matching poiId. With no match the list keeps the same
     * contents.
     */
    private fun updateCity(poiId: String, transform: (WishlistExportCity) -> WishlistExportCity) {
        _state.update { state ->
            state.copy(cities = state.cities.map { if (it.poiId == poiId) transform(it) else it })
        }
    }

    fun save(context: Context, savedMessage: String, failedMessage: String) {
        // A second save while one runs is ignored, as is a save the kind and bitmap count do not
        // allow.
        if (_state.value.saving || !wishlistExportCanSave(_state.value.kind, toSave.size)) return
        _state.update { it.copy(saving = true) }
        val bitmaps = toSave.toList()
        // Registering the snapshot in savingBitmaps keeps render, retirePreview and releaseSaved
        // from recycling these bitmaps while they are being written.
        savingBitmaps += bitmaps
        viewModelScope.launch {
            val ok = try {
                saveWishlistExportJpegs(context, bitmaps)
            } finally {
                // Runs even when the write throws, so the snapshot is always released and any
                // bitmap nobody else holds is recycled.
                releaseSaved(bitmaps)
            }
            _state.update {
                // didSave stays true once any save succeeded, until the next render resets it.
                it.copy(saving = false, didSave = it.didSave || ok, notice = if (ok) savedMessage else failedMessage)
            }
        }
    }

    fun share(context: Context, chooserTitle: String, failedMessage: String) {
        val exportState = _state.value
        // 以当前待保存位图的快照为准。
        val bitmaps = toSave.toList()
        // A recycled bitmap in the snapshot aborts the share silently, without a notice.
        if (!wishlistExportCanSave(exportState.kind, bitmaps.size) || bitmaps.any { it.isRecycled }) return
        try {
            // One image is named wishlist-export.jpg. Three images become wishlist-export-1.jpg
            // through wishlist-export-3.jpg.
            val uris = bitmaps.mapIndexed { index, bitmap ->
                val name = if (bitmaps.size == 1) {
                    "wishlist-export.jpg"
                } else {
                    "wishlist-export-${index + 1}.jpg"
                }
                JpegShare.writeJpeg(context, bitmap, name)
            }
            context.startActivity(JpegShare.chooserIntent(context, uris, chooserTitle))
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it still propagates. Any other failure only sets the
            // notice.
            throw error
        } catch (_: Exception) {
            _state.update { it.copy(notice = failedMessage) }
        }
    }

    private fun render(kind: WishlistExportKind, quiet: Boolean) {
        // 异步渲染快照用于丢弃过时结果；真正的遗体由 currentPreview 与 retiredPreview 组合保护。
        val generation = ++renderGeneration
        // Captured before the reset so a Loading state keeps the open picker.
        val pickingPoiId = _state.value.pickingPoiId
        // 取本次渲染使用的镜头覆盖值。
        val requestedMapCamera = mapCameraOverride
        // A full render retires the shown preview and clears it from state. A quiet render keeps
        // the current content visible under a refreshing flag.
        if (!quiet) {
            retirePreview(_state.value.preview)
            _state.update {
                it.copy(
                    phase = WishlistExportPhase.Loading,
                    kind = kind,
                    preview = null,
                    saveCount = 0,
                    pickingPoiId = pickingPoiId,
                    mapFrame = null,
                    mapCamera = null,
                    refreshing = false,
                    saving = false,
                    didSave = false,
                    notice = null,
                )
            }
        } else {
            _state.update { current ->
                // 保留当前内容，仅标记为刷新中。
                current.copy(refreshing = true, notice = null)
            }
        }
        viewModelScope.launch {
            try {
                val stills = footprint.stills()
                val photos = stills.map { still ->
                    WishlistExportPhoto(
                        id = still.id,
                        uri = still.uri,
                        takenAtMillis = still.takenAtMillis,
                        isVideo = still.isVideo,
                        cityQids = still.cityQids,
                        latitude = still.latitude,
                        longitude = still.longitude,
                    )
                }
                // Checked before the store, link and render work, so a superseded request stops
                // early.
                if (generation != renderGeneration) return@launch
                val exports = store.exports(wishlistId)
                val linkSignals = photoLinks.signals(stills)
                val linksByPoi = linkSignals.linksByPoi
                // The cities for the editing UI come from the same photos, links, covers and
                // exports used to draw the images.
                val cities = wishlistExportAdjustPlaces(places, photos, linksByPoi, store.covers(wishlistId), exports)
                val rendered = if (kind == WishlistExportKind.Poster) {
                    renderWishlistPoster(context, wishlistId, title, description, categoryLabel, isPublic, posterPlaces, photos, linksByPoi, exports, routeEnabled, routeLegs, filterCaption, requestedMapCamera)
                } else {
                    // Only the moments renderer gets a locale: the first configured locale as a
                    // language tag.
                    val locale = context.resources.configuration.locales[0].toLanguageTag()
                    renderWishlistMoments(context, wishlistId, title, isPublic, posterPlaces, photos, linksByPoi, store.covers(wishlistId), routeEnabled, routeLegs, locale, filterCaption, requestedMapCamera)
                }
                if (generation != renderGeneration) {
                    // A stale result is never shown, so all of its images are recycled at once.
                    recycleExportImages(rendered)
                    return@launch
                }
                // 回收不再被任何预览或新结果引用的旧位图。
                val currentPreview = _state.value.preview
                // Old save bitmaps are recycled only when nothing still points at them: not the
                // preview on screen, not the new preview, not the deferred one, not one a save is
                // still writing, and not the new save list, since a render may hand back the same
                // instances.
                val replaced = buildList {
                    // A previous save bitmap is recycled only if nothing still references it: not
                    // the shown preview, the new preview, the deferred preview, a save still in
                    // progress, or the new save list.
                    toSave.forEach { existing ->
                        if (
                            existing !== currentPreview &&
                            existing !== rendered.preview &&
                            existing !== retiredPreview &&
                            savingBitmaps.none { it === existing } &&
                            rendered.toSave.none { it === existing } &&
                            !existing.isRecycled
                        ) {
                            add(existing)
                        }
                    }
                }
                replaced.forEach { it.recycle() }
                // Assigned only after the recycle pass, which needed the old list and
                // rendered.toSave side by side.
                toSave = rendered.toSave
                // Ready also clears refreshing and didSave, so a save of older images does not
                // mark the new ones as saved.
                _state.update {
                    it.copy(
                        phase = WishlistExportPhase.Ready,
                        kind = kind,
                        preview = rendered.preview,
                        saveCount = rendered.toSave.size,
                        cities = cities,
                        mapFrame = rendered.mapFrame,
                        mapCamera = rendered.mapCamera,
                        refreshing = false,
                        didSave = false,
                        notice = null,
                    )
                }
                // 把旧预览推迟一轮渲染再回收。
                if (currentPreview !== null && currentPreview !== rendered.preview) retirePreview(currentPreview)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure from a superseded render changes nothing.
                if (generation != renderGeneration) return@launch
                // A quiet refresh that fails while a preview is shown keeps that preview and its
                // save list, and only reports the failure.
                if (quiet && _state.value.preview != null) {
                    _state.update {
                        it.copy(
                            refreshing = false,
                            notice = context.getString(R.string.wishlist_export_failed),
                        )
                    }
                    return@launch
                }
                val currentPreview = _state.value.preview
                // Frees save bitmaps that are not the shown preview, the deferred preview or a
                // running save, then empties the list.
                toSave.filter {
                    it !== currentPreview && it !== retiredPreview && savingBitmaps.none { s -> s === it } && !it.isRecycled
                }.forEach { it.recycle() }
                toSave = emptyList()
                _state.update {
                    it.copy(
                        phase = WishlistExportPhase.Failed,
                        preview = null,
                        saveCount = 0,
                        mapFrame = null,
                        mapCamera = null,
                        refreshing = false,
                    )
                }
                // The failed-state preview is deferred rather than recycled now, since the UI may
                // still be drawing it.
                retirePreview(currentPreview)
            }
        }
    }

    override fun onCleared() {
        // 必须同时覆盖当前预览和保存列表，否则一轮导出可能泄漏两份位图。
        val currentPreview = _state.value.preview?.takeIf { !it.isRecycled }
        currentPreview?.recycle()
        (toSave + listOfNotNull(retiredPreview))
            .distinct()
            .filter { it !== currentPreview && !it.isRecycled }
            .forEach { it.recycle() }
        super.onCleared()
    }

    /**
     * Keeps exactly one deferred preview. If A is shown and then replaced by B, A is retired. When
     * B is later replaced, A is recycled (unless a save holds it) and B takes its place.
     */
    private fun retirePreview(bitmap: Bitmap?) {
        // 旧预览推迟一轮再回收，同时回收上一份被推迟的预览。
        if (bitmap == null || bitmap === retiredPreview || bitmap.isRecycled) return
        retiredPreview?.takeIf { !it.isRecycled && savingBitmaps.none { s -> s === it } }?.recycle()
        retiredPreview = bitmap
    }

    private fun releaseSaved(bitmaps: List<Bitmap>) {
        // remove drops one matching entry per bitmap, so a bitmap registered by two overlapping
        // saves stays protected until both finish.
        bitmaps.forEach { savingBitmaps.remove(it) }
        val preview = _state.value.preview
        // After the save finishes, recycles only the bitmaps that nothing else references: not the
        // preview, the deferred slot, the current toSave or another running save.
        bitmaps.filter { b ->
            b !== preview && b !== retiredPreview && toSave.none { it === b } &&
                savingBitmaps.none { it === b } && !b.isRecycled
        }.forEach { it.recycle() }
    }
}
