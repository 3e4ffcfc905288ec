/*
 * Helpers for the system installer: checking the unknown-sources permission, opening its settings
 * page, building the view intent, and reading an archive's package name. The controller calls
 * `archiveMatchesApp`, then `canInstall`, and builds the intent only when the token is taken.
 */
package com.sysatra.app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

/**
 * 把校验过的 APK 交给系统安装器。是否允许装未知应用由用户控制,
 * 我们只负责发起正确的 ACTION_VIEW Intent。
 */
object AppUpdateInstaller {

    private const val APK_MIME = "application/vnd.android.package-archive"

    /** 本应用当前是否已被允许安装未知应用。未授权时需先引导去设置页。 */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** 「安装未知应用」的系统设置页(带本应用的包名,直接落到本应用开关)。 */
    fun permissionSettingsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    /**
     * 安装意图:FileProvider content URI + 读权限。未授权时调用方应先引导
     * [permissionSettingsIntent];此处不替调用方判断。
     */
    fun installIntent(context: Context, apk: File): Intent {
        // `getUriForFile` throws `IllegalArgumentException` if the file lies outside the paths
        // configured for this authority.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk,
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // The read grant lets the installer open the content URI even though it has no access
            // to the file itself.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * 安装前核对 APK 自身的包名与当前 App 一致;无法解析的包视为不一致。
     */
    fun archiveMatchesApp(context: Context, apk: File): Boolean {
        // API 33 added the `PackageInfoFlags` overload; older releases take int flags.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageArchiveInfo(
                apk.path,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageArchiveInfo(apk.path, 0)
        }
        // An unparseable archive yields null, and null never equals the package name, so the
        // result is false.
        return info?.packageName == context.packageName
    }
}
