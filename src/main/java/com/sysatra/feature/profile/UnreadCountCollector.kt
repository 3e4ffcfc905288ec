/*
 * Keeps the profile's unread badge equal to the number of unread in-app messages in each emitted
 * list.
 */
package com.sysatra.feature.profile

import com.sysatra.core.datastore.InAppMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class UnreadCountCollector(
    private val viewModel: ProfileViewModel,
) : FlowCollector<List<InAppMessage>> {
    /**
     * Recounts the whole list on every emission; an empty list sets the count to zero.
     */
    override suspend fun emit(value: List<InAppMessage>) =
        viewModel._uiState.update { it.copy(notificationUnreadCount = value.count { m -> !m.isRead }) }
}
