package com.sysatra.core.common

/**
 * Feature gate for the print surface.
 *
 * Runtime debug override lets internal builds temporarily force-on or force-off the surface
 * without rebuilding.
 */
object PrintSurfaceFeature {
    @Volatile
    private var debugOverride: Boolean? = null

    fun isEnabled(): Boolean {
        // With no override set, the surface is always off. The volatile field makes an override
        // from another thread visible here.
        return debugOverride ?: false
    }

    /**
     * Overrides print-surface availability at runtime.
     *
     * `null` clears the override and falls back to disabled.
     */
    fun setEnabledForDebug(enabled: Boolean?) {
        debugOverride = enabled
    }
}
