/*
 * Relative paths for listing the user's original uploads and revoking a whole request or one photo
 * in it.
 */
package com.sysatra.core.network

internal object OriginalUploadsPrivacyApiPaths {
    const val LIST = "me/original-uploads"

    fun revoke(requestId: String) = "me/original-uploads/$requestId/revoke"

    fun revokePhoto(requestId: String, photoId: String) =
        "me/original-uploads/$requestId/photos/$photoId"
}
