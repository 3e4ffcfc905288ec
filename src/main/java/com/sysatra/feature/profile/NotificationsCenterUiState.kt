/*
 * Holds the notifications list and its count of unread messages.
 */
package com.sysatra.feature.profile

import com.sysatra.core.datastore.InAppMessage

data class NotificationsCenterUiState(
    val messages: List<InAppMessage> = emptyList(),
    val unreadCount: Int = 0,
)
