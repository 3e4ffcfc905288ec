/*
 * Three scan pause levels, parsed from stored strings by fromRaw.
 */
package com.sysatra.feature.common

enum class LibraryScanPauseState {
    Active,
    SoftPaused,
    HardStopped;

    /**
     * SoftPaused counts as paused here, yet still allows background processing.
     */
    val isPausedForUi: Boolean get() = this != Active

    /** 仅 HardStopped 禁止后台处理。 */
    val allowsBackgroundProcessing: Boolean
        get() = when (this) {
            Active, SoftPaused -> true
            HardStopped -> false
        }

    /**
     * Example: "softpaused" gives SoftPaused, while null or "paused" gives Active.
     */
    companion object {
        /** 按名称（不区分大小写）解析，未知值回落为 Active。 */
        fun fromRaw(raw: String?): LibraryScanPauseState =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: Active
    }
}
