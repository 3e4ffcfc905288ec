package com.sysatra.app.douyin

/**
 * Share images are kept in this cache subdirectory and exposed through the authority formed as
 * application id plus ".fileprovider".
 */
internal object DouyinShareCacheSpec {
    /** Cache subdirectory name for share images. */
    const val CACHE_DIR_NAME = "douyin_share"

    /** Appended to the application id to form the FileProvider authority. */
    const val FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider"
}
