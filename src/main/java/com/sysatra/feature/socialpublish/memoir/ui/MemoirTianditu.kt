/*
 * Gives the memoir UI the Tianditu key by delegating the lookup to TiandituKey.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import android.content.Context

import com.sysatra.feature.map.TiandituKey

object MemoirTianditu {
  const val metaDataKey = "com.sysatra.tianditu.apikey"

  fun sdkKey(context: Context): String = TiandituKey.from(context)
}
