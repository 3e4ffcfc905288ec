/*
 * Turns a remote config and the local versionCode into an AppUpdateDecision. The URL, hash and
 * size are filled together, and only when an update is needed and the package is downloadable.
 */
package com.sysatra.core.common

/**
 * 在线更新决策纯函数（无 Android 依赖）。决策核心：
 *  - 低于 min → 更新；min=0 → 不更新；否则同/高版本 → 不更新
 *  - 仅当"更新 且 可下载包(URL+sha256)"才给 downloadUrl，否则空 URL
 *  - force = needsUpdate && androidForceUpdate
 */
object AppUpdatePolicy {

    fun decide(localVersionCode: Int, remote: AppUpdateRemote): AppUpdateDecision {
        // A minimum of 0 disables updates. For example, with min 120, local 118 needs an update,
        // while local 120 does not.
        val needsUpdate = remote.minAndroidVersionCode > 0 &&
            localVersionCode < remote.minAndroidVersionCode
        val downloadable = isDownloadablePackage(remote.apkUrl.trim(), remote.apkSha256.trim())
        // 仅可下载时给 URL+sha256；不可下载整组空。
        val downloadUrl = if (needsUpdate && downloadable) remote.apkUrl.trim() else ""
        // The hash and size follow downloadUrl, so a non-downloadable result has an empty URL, an
        // empty hash and size 0.
        val sha256 = if (downloadUrl.isEmpty()) "" else remote.apkSha256.trim()
        // A non-positive remote size also becomes 0.
        val size = if (downloadUrl.isNotEmpty() && remote.apkSizeBytes > 0) remote.apkSizeBytes else 0L
        return AppUpdateDecision(
            needsUpdate = needsUpdate,
            force = needsUpdate && remote.androidForceUpdate,
            downloadUrl = downloadUrl,
            sha256 = sha256,
            sizeBytes = size,
            versionName = remote.versionName.trim(),
            releaseNotes = remote.releaseNotes.trim(),
            supportEmail = remote.supportEmail.trim(),
        )
    }

    /** "可下载包"条件：sha256 非空白且 URL 为 https。 */
    fun isDownloadablePackage(url: String, sha256: String): Boolean =
        !sha256.isBlank() && url.startsWith("https://", ignoreCase = true) && url.length > 8
}
