/*
 * Lists order origins, each tied to its raw string value.
 */
package com.sysatra.core.model

enum class PrintSource(val rawValue: String) {
    AppOrder("app_order"),
    ManualScan("manual_scan"),
}
