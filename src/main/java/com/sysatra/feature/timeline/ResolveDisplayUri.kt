/*
 * Writes into resolvedUri the URI to display a photo from. Without decryption this is the photo's
 * own uri. Otherwise ShareRemoteImageLoader resolves a plain file URI, and the original uri is
 * used if that returns null.
 */
package com.sysatra.feature.timeline

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sysatra.feature.common.ShareRemoteImageLoader

internal suspend fun resolveDisplayUri(
    needsDecrypt: Boolean,
    displayPhoto: TimelinePhoto,
    appContext: Context,
    resolvedUri: MutableState<String>,
) {
    if (!needsDecrypt) {
        resolvedUri.value = displayPhoto.uri
        return
    }
    // Uses shareStableCacheKey when present. Otherwise the key is built from serverFingerprintId,
    // and a null or blank fingerprint is replaced by uri.
    val shareCacheKey =
        displayPhoto.shareStableCacheKey
            ?: ShareRemoteImageLoader.thumbCacheKey(
                null,
                displayPhoto.serverFingerprintId?.ifBlank {
                    displayPhoto.uri
                }
                    ?: displayPhoto.uri,
            )
    resolvedUri.value =
        ShareRemoteImageLoader.resolvePlainFileUri(
            context = appContext,
            url = displayPhoto.uri,
            crypto = displayPhoto.shareCrypto,
            stableCacheKey = shareCacheKey,
        ) ?: displayPhoto.uri
}
