/*
 * Holds two app-wide pending counts as read-only state flows for observers, while writers push new
 * values through the setters. Negative inputs are clamped to zero, and clear resets both counts
 * together.
 */
package com.sysatra.feature.shared

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class InboxPendingCountStore @Inject constructor() {
    private val _originalPendingCount = MutableStateFlow(0)
    val originalPendingCount: StateFlow<Int> = _originalPendingCount.asStateFlow()

    private val _familyPendingJoinCount = MutableStateFlow(0)
    val familyPendingJoinCount: StateFlow<Int> = _familyPendingJoinCount.asStateFlow()

    fun setOriginalPendingCount(count: Int) {
        // For example, -3 is stored as 0, so collectors never see a negative count.
        _originalPendingCount.value = count.coerceAtLeast(0)
    }

    fun setFamilyPendingJoinCount(count: Int) {
        _familyPendingJoinCount.value = count.coerceAtLeast(0)
    }

    fun clear() {
        _originalPendingCount.value = 0
        _familyPendingJoinCount.value = 0
    }
}
