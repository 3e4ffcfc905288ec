/*
 * Copies the wire config into AppUpdateRemote field by field, dropping the android prefix from the
 * APK fields; JvmName fixes the Java-facing class name.
 */
@file:JvmName("AppConfigDtoKt")

package com.sysatra.core.network

import com.sysatra.core.common.AppUpdateRemote

fun AppConfigDto.toAppUpdateRemote(): AppUpdateRemote =
  AppUpdateRemote(
    minAndroidVersionCode = minAndroidVersionCode,
    androidForceUpdate = androidForceUpdate,
    apkUrl = androidApkUrl,
    apkSha256 = androidApkSha256,
    apkSizeBytes = androidApkSizeBytes,
    versionName = androidVersionName,
    releaseNotes = androidReleaseNotes,
    supportEmail = supportEmail,
  )
