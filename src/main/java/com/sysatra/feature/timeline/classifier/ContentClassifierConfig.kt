/*
 * Decides whether a cached asset must be classified again: no row, no stored kind, an older
 * classifier version or a different revision string each trigger it.
 */
package com.sysatra.feature.timeline.classifier

import com.sysatra.core.database.LocalAssetEntity

object ContentClassifierConfig {
    const val CURRENT_VERSION = 6
    const val CURRENT_CLASSIFY_REVISION = "mlkit-v2"

    fun needsReclassification(cached: LocalAssetEntity?): Boolean {
        if (cached == null) return true
        if (cached.contentKindRaw == null) return true
        if (cached.contentClassifierVersion < CURRENT_VERSION) return true
        return cached.classifyRevision != CURRENT_CLASSIFY_REVISION
    }
}
