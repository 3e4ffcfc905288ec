/*
 * Declares the app's own subclass of the Getui push service, adding nothing.
 */
package com.sysatra.app.push

import com.igexin.sdk.PushService

class GetuiPushService : PushService()
