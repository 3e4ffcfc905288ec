/*
 * Fallback used when no stored album cloud sync flag exists: disabled.
 */
package com.sysatra.core.datastore

internal object AlbumCloudSyncPreferenceDefaults {
    const val isEnabled = false
}
