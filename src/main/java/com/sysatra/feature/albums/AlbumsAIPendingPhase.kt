/*
 * Three pending phases, Scanning, Paused and Waiting, with no data or behavior.
 */
package com.sysatra.feature.albums

enum class AlbumsAIPendingPhase {
    Scanning,
    Paused,
    Waiting,
}
