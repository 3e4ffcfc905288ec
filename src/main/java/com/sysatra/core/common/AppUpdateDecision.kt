package com.sysatra.core.common

/**
 * 更新决策结果（纯函数产物，无 Android 依赖）。
 * @param needsUpdate 本地 versionCode < minAndroidVersionCode
 * @param force 是否强制（需更新 且 远端强制标志开）
 * @param downloadUrl 仅当需更新且为可下载包（https + sha256）时非空；否则空 = 不可下载
 * @param sha256 与 downloadUrl 同源，不可下载时空
 * @param sizeBytes 仅可下载包时 >0，否则 0
 */
data class AppUpdateDecision(
    val needsUpdate: Boolean,
    val force: Boolean,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val versionName: String,
    val releaseNotes: String,
    val supportEmail: String,
) {
    /** URL 与 sha256 均非空即可下载。 */
    val downloadable: Boolean get() = downloadUrl.isNotEmpty() && sha256.isNotEmpty()
}
