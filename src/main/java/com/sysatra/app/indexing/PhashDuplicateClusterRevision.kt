package com.sysatra.app.indexing

/**
 * Current revision of the pHash duplicate clustering.
 */
internal object PhashDuplicateClusterRevision {
    /**
     * The revision number for the current pHash clustering rules.
     */
    const val CURRENT = 2
}
