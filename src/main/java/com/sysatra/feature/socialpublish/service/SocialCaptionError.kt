/*
 * Failures of caption generation as one sealed exception type, so callers can match each case;
 * some cases carry an HTTP status, a conflict body, or a job's error code and message.
 */
package com.sysatra.feature.socialpublish.service

sealed class SocialCaptionError : Exception() {
    data object InvalidURL : SocialCaptionError()
    data object Unauthorized : SocialCaptionError()
    data object RateLimited : SocialCaptionError()
    data object Transport : SocialCaptionError()
    data class JobConflict(val body: String = "") : SocialCaptionError()
    data class Http(val statusCode: Int) : SocialCaptionError()
    data class JobFailed(val code: String, override val message: String) : SocialCaptionError()
}
