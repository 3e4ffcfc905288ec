/*
 * Holds two volatile flags, launch sent and WeChat hand-off seen, shared between the pay
 * coordinator and foreground recovery; onLaunchSent starts each attempt clean and reset clears
 * both.
 */
package com.sysatra.feature.billing

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BillingPayLaunchTracker @Inject constructor() {

    @Volatile
    var launchSent: Boolean = false
        private set

    @Volatile
    var weChatHandoff: Boolean = false
        private set

    fun onLaunchSent() {
        launchSent = true
        weChatHandoff = false
    }

    fun onWeChatHandoff() {
        weChatHandoff = true
    }

    fun reset() {
        launchSent = false
        weChatHandoff = false
    }
}
