/*
 * Tags a preview photo with the scan result it illustrates.
 */
package com.sysatra.feature.common

enum class TurboScanPreviewLabel {
    HasGps,
    NoGps,
    Classification,
    Duplicate,
    People,
    Search,
}
