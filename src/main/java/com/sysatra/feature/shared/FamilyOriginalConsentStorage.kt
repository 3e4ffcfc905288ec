package com.sysatra.feature.shared

/**
 * Changing fileName reads a different file, so saved consent is no longer found.
 */
private object FamilyOriginalConsentStorage {
    /** Name of the file holding the consent preference. */
    const val fileName: String = "sysatra_family_original_consent"
}
