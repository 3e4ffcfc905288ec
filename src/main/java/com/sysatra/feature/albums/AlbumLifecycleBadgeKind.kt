/*
 * Enumerates the lifecycle badge kinds; declaration order fixes their ordinals.
 */
package com.sysatra.feature.albums

enum class AlbumLifecycleBadgeKind {
    SharedNew,
    AiSuggest,
    SyncPending,
}
