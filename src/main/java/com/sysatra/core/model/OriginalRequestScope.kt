/*
 * Three values for the scope of an original request: SINGLE, BATCH or ALBUM.
 */
package com.sysatra.core.model

enum class OriginalRequestScope {
    SINGLE,
    BATCH,
    ALBUM,
}
