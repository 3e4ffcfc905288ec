package com.sysatra.core.common

/**
 * Canonical mapping for the 4th top-level tab route.
 */
object PrintSurfaceTabPolicy {
    const val PRINT_ROUTE = "print"

    const val PUBLISH_ROUTE = "publish"

    /**
     * The default argument reads the gate on every call, so the route follows a runtime debug
     * override.
     */
    fun tab4Route(printEnabled: Boolean = PrintSurfaceFeature.isEnabled()): String {
        return if (printEnabled) {
            PRINT_ROUTE
        } else {
            PUBLISH_ROUTE
        }
    }
}
