/*
 * Lists three date-jump toast actions; no behaviour is attached here.
 */
package com.sysatra.feature.timeline

enum class DateJumpToastAction {
    KeepProgress,

    Dismiss,

    ShowFailure,
}
