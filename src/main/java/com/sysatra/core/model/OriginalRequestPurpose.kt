/*
 * Two values naming what an original request is for: DOWNLOAD or PRINT.
 */
package com.sysatra.core.model

enum class OriginalRequestPurpose {
    DOWNLOAD,
    PRINT,
}
