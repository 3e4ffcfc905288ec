package com.sysatra.feature.shared

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.OriginalRequestDto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class OriginalRequestThumbsViewModel @Inject constructor(
    private val resolver: OriginalRequestThumbResolver,
) : ViewModel() {

    private val _thumbsByRequestId = MutableStateFlow<Map<String, List<OriginalRequestThumbRef?>>>(emptyMap())
    val thumbsByRequestId: StateFlow<Map<String, List<OriginalRequestThumbRef?>>> = _thumbsByRequestId.asStateFlow()

    fun prefetch(requests: List<OriginalRequestDto>) {
        // An empty list returns before launching, so no coroutine starts and nothing is
        // republished.
        if (requests.isEmpty()) return
        viewModelScope.launch {
            // Resolves this batch on its own, then merges it into the current map, so ids
            // outside this batch keep their thumbs and repeated ids are overwritten.
            val next = mutableMapOf<String, List<OriginalRequestThumbRef?>>()
            requests.forEach { dto ->
                next[dto.requestId] = resolver.resolve(dto)
            }
            // Published once after every resolve, giving collectors one update per batch.
            _thumbsByRequestId.update { it + next }
        }
    }
}
