/*
 * Holds upload mode names and a path-rewriting helper.
 */
package com.sysatra.core.model

object BlobUploadPaths {
    const val MODE_MULTIPART = "multipart"
    const val MODE_SINGLE = "single"

    /**
     * Replaces every occurrence, so /a/upload-init becomes /a/upload-part; other paths return
     * unchanged.
     */
    fun partPresignPath(initPath: String): String =
        initPath.replace("/upload-init", "/upload-part")
}
