package com.sysatra.feature.shared

/**
 * Private to this file; raw holds each source's string form.
 */
private enum class SceneMutationSource(val raw: String) {
    ALBUM("album"),
}
