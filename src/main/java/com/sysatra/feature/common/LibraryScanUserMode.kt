/*
 * Maps each user-facing scan mode to a pause state and back. pauseState and from are inverses, so
 * LibraryScanUserMode.from(mode.pauseState) returns mode for all three values.
 */
package com.sysatra.feature.common

/** 用户可选的三种扫描模式，与 [LibraryScanPauseState] 一一对应。 */
enum class LibraryScanUserMode {
    /** 对应 PauseState.Active。 */
    FullScan,

    /** 对应 PauseState.SoftPaused。 */
    BackgroundOnly,

    /** 对应 PauseState.HardStopped。 */
    Off,
    /**
     * The semicolon ends the constant list so the enum body can declare members.
     */
    ;

    val pauseState: LibraryScanPauseState get() = when (this) {
        FullScan -> LibraryScanPauseState.Active
        BackgroundOnly -> LibraryScanPauseState.SoftPaused
        Off -> LibraryScanPauseState.HardStopped
    }

    companion object {
        fun from(pauseState: LibraryScanPauseState): LibraryScanUserMode = when (pauseState) {
            LibraryScanPauseState.Active -> FullScan
            LibraryScanPauseState.SoftPaused -> BackgroundOnly
            LibraryScanPauseState.HardStopped -> Off
        }
    }
}
