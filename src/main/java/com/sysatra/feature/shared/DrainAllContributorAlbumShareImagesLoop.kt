/*
 * Uploads share images album by album in list order: non-contributor albums take the family
 * upload, contributor albums get a fingerprint repair then the regular upload.
 */
package com.sysatra.feature.shared

import android.util.Log

/**
 * 逐个相册上传分享图：非贡献者相册走 Family 路径，贡献者相册先修复指纹再上传；不能联网上传时直接结束。
 */
internal suspend fun drainAllContributorAlbumShareImagesLoop(
    albumIds: List<String>,
    drain: AlbumShareImageDrain,
    familyId: String,
) {
    for (albumId in albumIds) {
        val useFamilyImageShare = !drain.isContributorAlbum(albumId)
        // A failed precheck ends the whole loop, so later albums and the DONE log are skipped.
        if (!drain.ensureCanRunNetworkUpload(albumId, familyId, useFamilyImageShare)) return
        if (useFamilyImageShare) {
            drain.drainFamilyShareImagesForAlbumInternal(albumId, familyId)
        } else {
            drain.healContributorFingerprintsIfNeeded(albumId)
            drain.drainShareImagesForAlbumInternal(albumId, familyId)
        }
    }
    Log.i("shareupload", "drainAllContributor DONE")
}
