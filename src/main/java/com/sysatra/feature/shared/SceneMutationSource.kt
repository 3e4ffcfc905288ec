package com.sysatra.feature.shared

/**
 * raw holds each source's string form.
 */
internal enum class SceneMutationSource(val raw: String) {
    ALBUM("album"),
}
