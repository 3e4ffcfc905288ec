package com.sysatra.feature.timeline

/** First-use guide targets. */
enum class FirstUseGuideDestination { Write, Collect, Memories }
