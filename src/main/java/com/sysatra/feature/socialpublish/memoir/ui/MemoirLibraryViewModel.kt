/*
 * Loads stored memoir generations newest first, pairs each with a cover thumbnail and a decoded
 * photo count, and exposes them as a state flow; removing deletes one record and then reloads.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 回忆时间轴页的状态源：列出历史生成并删除。 */
@HiltViewModel
class MemoirLibraryViewModel @Inject constructor(
    private val store: MemoirGenerationStore,
    private val timelineStore: MemoryTimelineStore,
) : ViewModel() {

    /**
     * Holds an empty list until the first reload finishes.
     */
    private val _rows = MutableStateFlow<List<MemoirLibraryRowUi>>(emptyList())
    val rows: StateFlow<List<MemoirLibraryRowUi>> = _rows.asStateFlow()

    fun reload() {
        viewModelScope.launch {
            val records = store.allNewestFirst()
            // Only non-blank cover refs are looked up, so a record with a blank ref, or one
            // missing from the result, gets a null cover.
            val thumbs = timelineStore.thumbs(records.map { it.coverRef }.filter { it.isNotBlank() })
            _rows.value = records.map { r ->
                MemoirLibraryRowUi(r, thumbs[r.coverRef], store.decodeRefs(r).size)
            }
        }
    }

    fun remove(id: String) {
        viewModelScope.launch {
            store.remove(id)
            reload()
        }
    }
}
