package com.sysatra.feature.socialpublish.memoir.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.CharacterSketchEntity
import com.sysatra.feature.socialpublish.memoir.data.CharacterSketchStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The saved character sketch versions, newest first. */
@HiltViewModel
class CharacterSketchHistoryViewModel
    @Inject
    constructor(
        private val store: CharacterSketchStore,
    ) : ViewModel() {
        private val _versions = MutableStateFlow<List<CharacterSketchEntity>>(emptyList())
        val versions: StateFlow<List<CharacterSketchEntity>> = _versions.asStateFlow()

        init {
            reload()
        }

        fun reload() {
            viewModelScope.launch { _versions.value = store.versions() }
        }
    }
