package com.sysatra.app.indexing

/**
 * Holds millisecond values for nominal, fair and serious levels in turbo and ambient variants,
 * plus a low-power value.
 */
private object ThermalCooldownMs {
    const val NOMINAL_TURBO: Long = 30L
    const val FAIR_TURBO: Long = 120L
    const val SERIOUS_TURBO: Long = 250L
    const val NOMINAL_AMBIENT: Long = 60L
    const val FAIR_AMBIENT: Long = 250L
    const val SERIOUS_AMBIENT: Long = 400L
    const val LOW_POWER: Long = 250L
}
