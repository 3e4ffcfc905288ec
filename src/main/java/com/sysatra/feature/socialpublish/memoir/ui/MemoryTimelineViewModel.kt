/*
 * Builds the single UI state of the memory timeline screen. `load` reads the persisted timeline,
 * drops hidden media, builds rows with the saved first-screen preferences applied, derives years
 * and map stops, and prefetches thumbnails, then writes all of these into `_state` in one update.
 * Skip, pin and demote write to `preferences` first and then rebuild the rows from the timeline
 * already held in state. Override edits save to `overrideStore` and rerun the full `load`.
 * Preview, lightbox, export and toast are plain state fields.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.MemoirThumbProjection
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.data.CityRepresentativeOverrideStore
import com.sysatra.feature.socialpublish.memoir.data.MemoirPreferencesStore
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.socialpublish.memoir.domain.CityRepresentativeResolver
import com.sysatra.feature.socialpublish.memoir.domain.FootprintMapPresenter
import com.sysatra.feature.socialpublish.memoir.domain.MemoirTimelineYearNavigation
import com.sysatra.feature.socialpublish.memoir.domain.MemoryCityCluster
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineAxisBuilder
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimelineFirstScreen
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 回忆时间轴页面的状态编排：加载持久化时间轴、应用首屏偏好、城市代表覆盖与缩略图缓存。
 * 所有状态更新均通过 compareAndSet 完成，防并发丢失。
 */
@HiltViewModel
class MemoryTimelineViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val store: MemoryTimelineStore,
    private val preferences: MemoirPreferencesStore,
    private val overrideStore: CityRepresentativeOverrideStore,
) : ViewModel() {

    /**
     * Only this class writes here. Every change goes through `update`, so each write is applied to
     * the latest state.
     */
    private val _state = MutableStateFlow(MemoryTimelineUiState())
    val state: StateFlow<MemoryTimelineUiState> = _state.asStateFlow()

    init {
        // Runs once per ViewModel instance and is cancelled together with `viewModelScope`.
        viewModelScope.launch { load() }
    }

    /**
     * Always a one-element list holding the current default locale tag. It is read again on every
     * call, so each row rebuild uses the locale in effect at that moment.
     */
    private fun languages(): List<String> = listOf(Locale.getDefault().toLanguageTag())

    // === 主加载链 ===

    suspend fun load() {
        // A rebuild happens only when data is already persisted and its revision is below 3. When
        // nothing is persisted, this step is skipped.
        if (store.hasPersisted() && preferences.snapshotRevision() < 3) {
            // 已持久化的快照版本过旧时，先重建再读取。
            store.rebuildAndPersist()
        }
        // Placed before the loads, so the timeline is marked viewed even when one of the early
        // returns below fires.
        store.markViewed()
        val hiddenIds = store.hiddenMediaIds()
        // A null here, or a null from `filteringOut`, returns without touching `_state`, so the
        // previous screen state stays as it was.
        val loaded = store.loadPersisted() ?: return
        val timeline = loaded.filteringOut(hiddenIds) ?: return

        // The preference maps are read once and used both to build the rows and to fill state, so
        // the stored maps match the rows shown.
        val preferredByRow = preferences.preferredByRowId()
        val excludedByRow = preferences.excludedByRowId()
        val skipped = preferences.skippedRowIds()
        val overrides = overrideStore.all()

        val baseRows = MemoryTimelineAxisBuilder.makeRows(timeline.events, languages())
        val rows = MemoryTimelineFirstScreen.applyingPreferences(
            rows = baseRows,
            preferredByRowId = preferredByRow,
            excludedByRowId = excludedByRow,
            preferredLanguages = languages(),
        )
        // Years come from the final rows, after the preferences are applied.
        val years = MemoirTimelineYearNavigation.yearsWithContent(rows)
        // 批量预取各行首屏图与城市代表图的缩略图。
        val rowRefs = rows.flatMap { it.displayPhotoRefs.take(4) }
        val coverRefs = timeline.byCity.flatMap { cluster ->
            CityRepresentativeResolver.resolvedRefs(cluster, overrides)
        }
        // Row refs are the first four display photos of each row, and cover refs come from each
        // city cluster with overrides applied. For example, a row [a,b,c,d,e] and a cover [d,f]
        // fetch [a,b,c,d,f] once.
        val refsToFetch = (rowRefs + coverRefs).distinct()

        // `thumbs` is replaced here, not merged, so thumbnails cached earlier but not in
        // `refsToFetch` drop out of state.
        _state.update { prev ->
            prev.copy(
                timeline = timeline,
                rows = rows,
                years = years,
                stops = FootprintMapPresenter.stops(timeline.byCity),
                thumbs = store.thumbs(refsToFetch),
                skippedRowIds = skipped,
                preferredByRowId = preferredByRow,
                excludedByRowId = excludedByRow,
                overrides = overrides,
            )
        }
    }

    // === 断舍离偏好（写后重算行）===

    fun toggleSkip(rowId: String) {
        viewModelScope.launch {
            // The current skip flag is read from state, not from the store. The stored value is
            // then set to its inverse.
            val nowSkipped = rowId in _state.value.skippedRowIds
            preferences.setSkipped(rowId, !nowSkipped)
            // Only the skipped set is refreshed, and rows are not rebuilt.
            _state.update { prev -> prev.copy(skippedRowIds = preferences.skippedRowIds()) }
        }
    }

    fun pinToFirstScreen(rowId: String, photoId: String, pool: List<String>) {
        viewModelScope.launch {
            // The current lists are read from `preferences`, not from state.
            val current = preferences.preferredByRowId()[rowId].orEmpty()
            val nextPreferred = MemoryTimelineFirstScreen.pinning(photoId, current, pool)
            preferences.setPreferred(rowId, nextPreferred)
            val currentExcluded = preferences.excludedByRowId()[rowId].orEmpty()
            // Removes `photoId` from the row's excluded entries, so a pinned photo is not also
            // excluded.
            val nextExcluded = currentExcluded - photoId
            preferences.setExcluded(rowId, nextExcluded)
            // Rows are rebuilt before the toast is set.
            reloadRows()
            _state.update {
                it.copy(toast = context.getString(R.string.memoir_timeline_set_first_screen_toast))
            }
        }
    }

    fun demoteFromFirstScreen(rowId: String, photoId: String, pool: List<String>) {
        viewModelScope.launch {
            val currentFirst = preferences.preferredByRowId()[rowId].orEmpty()
            val currentExcluded = preferences.excludedByRowId()[rowId].orEmpty()
            // Returns a pair: the new preferred list first and the new excluded list second, both
            // stored below.
            val result = MemoryTimelineFirstScreen.demoting(
                photoId = photoId,
                from = currentFirst,
                excluded = currentExcluded,
                pool = pool,
            )
            preferences.setPreferred(rowId, result.first)
            preferences.setExcluded(rowId, result.second)
            reloadRows()
            _state.update {
                it.copy(toast = context.getString(R.string.memoir_timeline_move_to_candidates_toast))
            }
        }
    }

    private suspend fun reloadRows() {
        // Needs a timeline set by `load`. Until then, preference writes are saved but rows stay
        // unchanged.
        val timeline = _state.value.timeline ?: return
        val preferred = preferences.preferredByRowId()
        val excluded = preferences.excludedByRowId()
        // Same row pipeline as `load`, minus the hidden-media filtering, because the timeline held
        // in state is already filtered. No thumbnails are prefetched here.
        val rows = MemoryTimelineFirstScreen.applyingPreferences(
            rows = MemoryTimelineAxisBuilder.makeRows(timeline.events, languages()),
            preferredByRowId = preferred,
            excludedByRowId = excluded,
            preferredLanguages = languages(),
        )
        _state.update {
            it.copy(
                rows = rows,
                years = MemoirTimelineYearNavigation.yearsWithContent(rows),
                preferredByRowId = preferred,
                excludedByRowId = excluded,
            )
        }
    }

    // === 城市代表编辑 ===

    fun openEdit(cluster: MemoryCityCluster) {
        viewModelScope.launch {
            val ids = cluster.visits.flatMap { it.photoRefs }.distinct()
            // Only refs missing from the cached map are fetched.
            val missing = ids.filter { !_state.value.thumbs.containsKey(it) }
            val fetched = store.thumbs(missing)
            // On equal keys, fetched entries win. The editor opens only after its thumbnails are
            // in state.
            _state.update { it.copy(thumbs = it.thumbs + fetched, editingCluster = cluster) }
        }
    }

    fun closeEdit() = _state.update { it.copy(editingCluster = null) }

    fun saveOverride(cityKey: String, refs: List<String>) {
        viewModelScope.launch {
            overrideStore.save(cityKey, refs)
            // Overrides are refreshed and the editor is closed first. `load` then rebuilds
            // everything, including cover thumbnails for the new representatives.
            _state.update { it.copy(overrides = overrideStore.all(), editingCluster = null) }
            load()
        }
    }

    fun resetOverride(cityKey: String) {
        viewModelScope.launch {
            // Same flow as `saveOverride`, except the city's override is cleared.
            overrideStore.clear(cityKey)
            _state.update { it.copy(overrides = overrideStore.all(), editingCluster = null) }
            load()
        }
    }

    // === 预览 / 灯箱 ===

    /** 设置预览态；[uri] 为 null 时清除预览。 */
    fun peek(uri: String?, isLivePhoto: Boolean = false, width: Int = 0, height: Int = 0) {
        _state.update {
            it.copy(
                peek = uri?.let {
                    // `width` and `height` are stored as given, so they are 0 when the caller
                    // omits them.
                    MemoirPeekState(
                        uri = uri,
                        isLivePhoto = isLivePhoto,
                        width = width,
                        height = height,
                    )
                },
            )
        }
    }

    /** 打开灯箱，[initialIndex] 为起始页（限制在有效范围内）；[uris] 为空时不做处理。 */
    fun openLightbox(uris: List<String>, initialIndex: Int) {
        if (uris.isEmpty()) return
        _state.update {
            // Clamping example: with 5 uris, index 9 becomes 4 and index -1 becomes 0.
            it.copy(lightbox = MemoirLightboxState(uris, initialIndex.coerceIn(0, uris.lastIndex)))
        }
    }

    /** 关闭灯箱。 */
    fun closeLightbox() = _state.update { it.copy(lightbox = null) }

    /** 切换导出入口的显示状态。 */
    fun showExport(show: Boolean) {
        _state.update { it.copy(showExport = show) }
    }

    /**
     * Clears the message set by pin or demote, so it is shown only once.
     */
    fun consumeToast() = _state.update { it.copy(toast = null) }

    /** 按 refs 补取尚未缓存的缩略图。 */
    fun ensureThumbs(refs: List<String>) {
        // An empty list returns without launching a coroutine.
        if (refs.isEmpty()) return
        viewModelScope.launch {
            thumbsFor(refs)
        }
    }

    /**
     * 先补取缺失的缩略图并合并进状态，再返回完整的缩略图表。
     */
    suspend fun thumbsFor(refs: List<String>): Map<String, MemoirThumbProjection> {
        if (refs.isEmpty()) return _state.value.thumbs
        // Missing refs are checked against the current cached map, so refs already present are not
        // fetched again.
        val missing = refs.filter { !_state.value.thumbs.containsKey(it) }
        if (missing.isNotEmpty()) {
            val fetched = store.thumbs(missing)
            _state.update { prev -> prev.copy(thumbs = prev.thumbs + fetched) }
        }
        // Returns the whole cached map, which may hold more entries than `refs` asked for.
        return _state.value.thumbs
    }
}
