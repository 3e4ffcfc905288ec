/*
 * Enumerates the three shared-album route values: Gate, List and Inbox.
 */
package com.sysatra.feature.shared

enum class SharedAlbumRoute { Gate, List, Inbox }
