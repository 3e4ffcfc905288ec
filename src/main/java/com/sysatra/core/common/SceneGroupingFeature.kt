package com.sysatra.core.common

/**
 * Feature gate for scene grouping.
 *
 * Debug override lets internal builds toggle scene grouping without a rebuild.
 */
object SceneGroupingFeature {
    @Volatile
    private var debugOverride: Boolean? = null

    /**
     * With no override set, scene grouping is always off.
     */
    fun isEnabled(): Boolean {
        return debugOverride ?: false
    }

    fun setEnabledForDebug(enabled: Boolean?) {
        debugOverride = enabled
    }
}
