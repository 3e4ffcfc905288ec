package com.sysatra.feature.socialpublish.memoir.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.feature.socialpublish.memoir.data.MemoirPreferencesStore
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.launch

@HiltViewModel
class TimelinePosterExportViewModel @Inject constructor(
    val exporter: TimelinePosterExporter,
    val store: MemoryTimelineStore,
    private val preferences: MemoirPreferencesStore,
) : ViewModel() {

    /**
     * Whether faces are excluded from the export; loaded from and saved to the preferences store.
     */
    var excludeFaces by mutableStateOf(false)
        /**
         * Writes go through updateExcludeFaces so that every change is also saved.
         */
        private set

    /**
     * The load is asynchronous, so excludeFaces reads false until it finishes.
     */
    init {
        // Load the saved setting.
        viewModelScope.launch { excludeFaces = preferences.excludeFaces() }
    }

    /**
     * The in-memory value changes at once; the save is tied to viewModelScope.
     */
    fun updateExcludeFaces(value: Boolean) {
        excludeFaces = value
        // Persist the new value in the background.
        viewModelScope.launch { preferences.setExcludeFaces(value) }
    }
}
