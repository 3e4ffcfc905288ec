/*
 * Names the two scan banner layouts that ScanBannerPresentation.kind chooses between.
 */
package com.sysatra.feature.common

enum class ScanBannerKind {
    Parallel,
    Single,
}
