/*
 * Keeps the downloaded update APK at one fixed cache path; clear removes the whole directory with
 * it.
 */
package com.sysatra.app.update

import android.content.Context

import java.io.File

object AppUpdateStorage {

    fun apkFile(context: Context): File {
        val dir = File(context.cacheDir, "app_update")
        dir.mkdirs()
        return File(dir, "update.apk")
    }

    fun clear(context: Context) {
        File(context.cacheDir, "app_update").deleteRecursively()
    }
}
