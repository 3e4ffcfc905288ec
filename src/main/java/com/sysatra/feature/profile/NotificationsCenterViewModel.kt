/*
 * Turns the message store's flow into screen state with an unread count. It also forwards
 * read-marking calls to the store in coroutines tied to the view model's lifetime.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.InAppMessageStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class NotificationsCenterViewModel @Inject constructor(
    private val messageStore: com.sysatra.core.datastore.InAppMessageStore,
) : ViewModel() {

    val uiState: StateFlow<NotificationsCenterUiState> = messageStore.messagesFlow
        .map { msgs -> NotificationsCenterUiState(messages = msgs, unreadCount = msgs.count { !it.isRead }) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), NotificationsCenterUiState())

    fun markRead(id: String) {
        viewModelScope.launch { messageStore.markRead(id) }
    }

    fun markAllRead() {
        viewModelScope.launch { messageStore.markAllRead() }
    }
}
