/*
 * Immutable value holding one in-app message's display fields, its read state and an optional
 * album id.
 */
package com.sysatra.core.datastore

data class InAppMessage(
    val id: String,
    val section: String,
    val icon: String,
    val title: String,
    val emphasis: String? = null,
    val timeLabel: String,
    val isRead: Boolean = false,
    val albumId: String? = null,
)
