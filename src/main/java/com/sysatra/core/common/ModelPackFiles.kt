package com.sysatra.core.common

import java.io.File

object ModelPackFiles {
    const val ROOT = "model-packs"

    /** Pack-relative model paths under [ROOT]. */
    const val CLIP_IMAGE = "cnclip_image_v1/cnclip_image_v1.tflite"
    const val CLIP_TEXT = "cnclip_text_zh_v1/cnclip_text_zh_v1.tflite"
    const val SFACE = "sface0204/sface0204.tflite"

    fun resolve(filesDir: File, relativePath: String): File =
        File(filesDir, "$ROOT/$relativePath")

    fun isInstalled(filesDir: File, relativePath: String): Boolean {
        val file = resolve(filesDir, relativePath)
        return file.isFile && file.length() > 0L
    }

    /**
     * Byte size of installed pack files, or `null` if any path is missing or empty.
     *
     * @param relativePaths Paths relative to [ROOT], e.g. [CLIP_IMAGE].
     */
    fun installedByteCount(filesDir: File, relativePaths: List<String>): Long? {
        // An empty list yields null, not 0, so callers never treat "nothing requested" as
        // installed.
        if (relativePaths.isEmpty()) return null
        var total = 0L
        for (relativePath in relativePaths) {
            val file = resolve(filesDir, relativePath)
            // A zero-length file counts as missing, which matches isInstalled.
            if (!file.isFile || file.length() <= 0L) return null
            total += file.length()
        }
        return total
    }

    /**
     * Maps a bare asset file name to its pack-relative path. Any other name gives null.
     */
    fun relativeForClipAsset(assetName: String): String? = when (assetName) {
        "cnclip_image_v1.tflite" -> CLIP_IMAGE
        "cnclip_text_zh_v1.tflite" -> CLIP_TEXT
        else -> null
    }
}
