/*
 * Models three digest outcomes: a digest string on success, or a reason when deferred or
 * unavailable.
 */
package com.sysatra.feature.common

interface ContentDigestResult {
    data class Success(val digest: String) : ContentDigestResult
    data class Deferred(val reason: String) : ContentDigestResult
    data class Unavailable(val reason: String) : ContentDigestResult
}
