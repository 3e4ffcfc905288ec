package com.sysatra.feature.timeline

/** Switch and log tag for the timeline grid pipeline's debug traces; off in every build. */
internal object DebugTrace {
    const val ENABLED = false
    const val TAG = "TimelinePipeline"
}
