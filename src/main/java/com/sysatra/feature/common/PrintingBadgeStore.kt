package com.sysatra.feature.common

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared set of media ids that get the printing badge. Empty when none do.
 */
@Singleton
class PrintingBadgeStore @Inject constructor() {
    private val _mediaIds = MutableStateFlow<Set<Long>>(emptySet())
    val mediaIds: StateFlow<Set<Long>> = _mediaIds.asStateFlow()

    fun setMediaIds(ids: Set<Long>) {
        // Sets compare by content, so an equal set in a new instance keeps the current value and
        // emits nothing.
        if (_mediaIds.value != ids) _mediaIds.value = ids
    }
}
