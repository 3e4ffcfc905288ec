/*
 * Resolves any Context to the activity that hosts it, if there is one.
 */
package com.sysatra.feature.digitization

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity

/**
 * 沿 ContextWrapper 链向上查找承载的 [androidx.activity.ComponentActivity]，找不到时返回 null。
 */
fun Context.findComponentActivity(): ComponentActivity? {
    var current: Context? = this
    // The loop ends at the first context that is not a ContextWrapper, which yields null when no
    // ComponentActivity was passed on the way up.
    while (current is ContextWrapper) {
        if (current is ComponentActivity) return current
        current = current.baseContext
    }
    return null
}
