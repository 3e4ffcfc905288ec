/*
 * Names where a scene mutation came from; raw is the lowercase string written into payloads and
 * fallback logs.
 */
package com.sysatra.feature.timeline

enum class SceneMutationSource(val raw: String) {
    TIMELINE("timeline"),
    ALBUM("album"),
    PRINT("print"),
    SCAN("scan"),
}
