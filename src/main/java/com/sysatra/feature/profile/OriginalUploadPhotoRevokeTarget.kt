/*
 * Pairs one photo with the upload request that contains it, as the target of a revoke.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.PhotographerOriginalUploadItemDto
import com.sysatra.core.model.PhotographerOriginalUploadPhotoDto

data class OriginalUploadPhotoRevokeTarget(
    val request: PhotographerOriginalUploadItemDto,
    val photo: PhotographerOriginalUploadPhotoDto,
)
