/*
 * Holds thumbnail references and local asset ids keyed by fingerprint, plus a cover.
 */
package com.sysatra.feature.shared

internal data class AlbumThumbIndex(
    val byFingerprint: Map<String, OriginalRequestThumbRef>,
    val localAssetIdByFingerprint: Map<String, String>,
    val cover: OriginalRequestThumbRef?,
)
