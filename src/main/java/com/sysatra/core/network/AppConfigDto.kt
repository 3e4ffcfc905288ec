/*
 * Holds the remote configuration payload that describes an available Android update and its APK,
 * plus a support contact, as snake_case JSON keys.
 */
package com.sysatra.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, yielding 0, false or
 * an empty string.
 */
@Serializable
data class AppConfigDto(
  @SerialName("min_android_version_code") val minAndroidVersionCode: Int = 0,
  @SerialName("android_force_update") val androidForceUpdate: Boolean = false,
  @SerialName("android_apk_url") val androidApkUrl: String = "",
  @SerialName("android_apk_sha256") val androidApkSha256: String = "",
  @SerialName("android_apk_size_bytes") val androidApkSizeBytes: Long = 0,
  @SerialName("android_version_name") val androidVersionName: String = "",
  @SerialName("android_release_notes") val androidReleaseNotes: String = "",
  @SerialName("support_email") val supportEmail: String = "",
)
