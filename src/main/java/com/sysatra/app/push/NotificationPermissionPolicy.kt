/*
 * Asks only on Android 13 or later, when permission is neither granted nor previously prompted.
 */
package com.sysatra.app.push

import android.os.Build

object NotificationPermissionPolicy {
    fun shouldRequest(sdkInt: Int, granted: Boolean, alreadyPrompted: Boolean): Boolean {
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) return false
        return !granted && !alreadyPrompted
    }
}
