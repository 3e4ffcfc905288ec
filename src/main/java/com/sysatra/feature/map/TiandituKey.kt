/*
 * Reads the map key from the merged manifest metadata at runtime and returns it trimmed, or an
 * empty string when the lookup fails or the entry is absent.
 */
package com.sysatra.feature.map

import android.content.Context
import android.content.pm.PackageManager

/** 在运行期从已合并的清单元数据读取天地图 Key；读取失败或缺失时返回空串。 */
internal object TiandituKey {
    internal const val metaDataKey = "com.sysatra.tianditu.apikey"

    fun from(context: Context): String {
        val info =
            runCatching {
                val flags = PackageManager.GET_META_DATA
                context.packageManager.getApplicationInfo(context.packageName, flags)
            }.getOrNull()
                ?: return ""
        return info.metaData
            ?.getString(metaDataKey)
            ?.trim()
            .orEmpty()
    }
}
