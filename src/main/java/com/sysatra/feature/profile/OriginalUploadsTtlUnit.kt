/*
 * Sealed time amount with separate day, hour and minute cases, each holding an Int.
 */
package com.sysatra.feature.profile

sealed class OriginalUploadsTtlUnit {
    data class Days(val value: Int) : OriginalUploadsTtlUnit()

    data class Hours(val value: Int) : OriginalUploadsTtlUnit()

    data class Minutes(val value: Int) : OriginalUploadsTtlUnit()
}
