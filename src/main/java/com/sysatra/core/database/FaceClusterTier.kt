/*
 * Maps any raw tier other than exactly "confident", null included, to "uncertain".
 */
package com.sysatra.core.database

object FaceClusterTier {
    const val CONFIDENT = "confident"
    const val UNCERTAIN = "uncertain"

    fun normalize(raw: String?): String =
        when (raw) {
            CONFIDENT -> CONFIDENT
            else -> UNCERTAIN
        }
}
