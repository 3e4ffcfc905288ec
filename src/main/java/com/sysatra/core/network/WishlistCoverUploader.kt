/*
 * Uploads JPEG cover bytes to the presigned URL from an upload-init response, passing its headers
 * through the repository's blob upload client.
 */
package com.sysatra.core.network

import com.sysatra.core.model.WishlistCoverUploadInitResponse

internal suspend fun SysaTraRepository.putWishlistCover(
    jpeg: ByteArray,
    init: WishlistCoverUploadInitResponse,
) {
    blobUploadClient.putPresigned(
        jpeg,
        init.uploadUrl,
        init.headers,
    )
}
