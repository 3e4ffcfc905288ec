/*
 * Outcome of a pin request; Unsupported also covers declined or failed requests.
 */
package com.sysatra.core.widgetfeed

enum class WidgetHomePinResult {
    Requested,
    Unsupported,
}
