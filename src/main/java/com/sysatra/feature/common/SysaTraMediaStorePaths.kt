/*
 * Builds MediaStore relative paths for image exports under Pictures/SysaTra and video exports
 * under Movies/SysaTra. User folder names go through sanitizeFolderName, and the Prefix variants
 * add a trailing slash.
 */
package com.sysatra.feature.common

object SysaTraMediaStorePaths {
    const val DEFAULT_ALBUM_FOLDER_NAME = "SysaTra Export"
    const val PICTURES_ROOT = "Pictures/SysaTra"
    const val MOVIES_ROOT = "Movies/SysaTra"

    fun albumRelativePath(folderName: String): String =
        "$PICTURES_ROOT/" + sanitizeFolderName(folderName)

    /**
     * The trailing slash keeps a prefix for "Trip" from also matching "Trip2".
     */
    fun albumRelativePathPrefix(folderName: String): String =
        "${albumRelativePath(folderName)}/"

    fun videoAlbumRelativePath(folderName: String): String =
        "$MOVIES_ROOT/" + sanitizeFolderName(folderName)

    fun videoAlbumRelativePathPrefix(folderName: String): String =
        "${videoAlbumRelativePath(folderName)}/"

    /** 由图片相对路径推导视频导出目录（相册级 Pictures 或默认导出目录）。 */
    fun toVideoRelativePath(imageRelativePath: String): String =
        if (imageRelativePath.startsWith(PICTURES_ROOT)) {
            // For example, "Pictures/SysaTra/Trip" becomes "Movies/SysaTra/Trip". The remaining
            // tail is kept as is, without sanitizing.
            MOVIES_ROOT + imageRelativePath.removePrefix(PICTURES_ROOT)
        } else {
            "$MOVIES_ROOT/" + sanitizeFolderName(imageRelativePath)
        }

    /** 清理目录名：替换非法字符、限制长度，空白时使用默认名。 */
    fun sanitizeFolderName(name: String): String {
        val trimmed = name.trim()
        // Replaces \ / : * ? " < > | with underscores, e.g. " a/b:c " becomes "a_b_c".
        val safe = trimmed.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // take counts UTF-16 chars, so a 200-char name keeps its first 128.
        val bounded = safe.take(FolderNameLimits.MAX_LENGTH)
        // Only an empty or all-whitespace result falls back to the default; "///" becomes "___"
        // and is kept.
        return bounded.ifBlank { DEFAULT_ALBUM_FOLDER_NAME }
    }

    private object FolderNameLimits {
        const val MAX_LENGTH = 128
    }
}
