package com.sysatra.feature.shared

/** Defaults for the family-original consent preference. */
object FamilyOriginalConsentDefaults {
    /** Consent is on by default. */
    const val defaultEnabled: Boolean = true
}
