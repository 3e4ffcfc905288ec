package com.sysatra.core.model

/**
 * A const, so callers get the value inlined at compile time.
 */
object PresentationGroupDefaults {
    /** 生成 scene 所需的最少成员数。 */
    const val MIN_MEMBER_COUNT_FOR_SCENE: Int = 2
}
