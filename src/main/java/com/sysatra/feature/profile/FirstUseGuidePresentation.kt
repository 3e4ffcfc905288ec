/*
 * Enumerates the two ways the first-use guide can be presented: update or replay.
 */
package com.sysatra.feature.profile

enum class FirstUseGuidePresentation {
    Update,

    Replay,
}
