/*
 * Walks a Context's wrapper chain through baseContext and returns the first Activity found, or
 * null if none is found.
 */
package com.sysatra.feature.socialpublish.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

internal fun Context.findActivity(): Activity? {
  var current: Context = this
  while (current is ContextWrapper) {
    if (current is Activity) return current
    current = current.baseContext
  }
  return null
}
