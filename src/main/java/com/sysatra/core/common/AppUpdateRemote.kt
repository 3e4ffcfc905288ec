package com.sysatra.core.common

/**
 * 远端更新配置。默认值即"不更新"。
 *
 * 更新决策由纯函数 [AppUpdatePolicy.decide] 产出，不在此类。
 */
data class AppUpdateRemote(
    /** 最低必要 Android versionCode；本地 < 本值即需更新。=0 为不要求更新。 */
    val minAndroidVersionCode: Int = 0,
    val androidForceUpdate: Boolean = false,
    val apkUrl: String = "",
    /** 期望的 APK SHA-256（hex）。 */
    val apkSha256: String = "",
    val apkSizeBytes: Long = 0L,
    val versionName: String = "",
    val releaseNotes: String = "",
    val supportEmail: String = "",
)
