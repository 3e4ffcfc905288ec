/*
 * Polls a caption job by GET with a bearer token, retrying once with a refreshed token after a
 * 401. The reply is validated against the accepted codes and decoded into a CaptionJobPollResult.
 */
package com.sysatra.feature.socialpublish.service

import okhttp3.Request

internal suspend fun SocialCaptionClient.fetchCaptionJob(
    owner: SocialCaptionClient,
    token: String,
    accepted: Set<Int>,
    path: String,
): CaptionJobPollResult {
    val tokenRefresher = tokenRefresher
    val json = json
    var response = execute(
        Request.Builder().url(owner.resolveUrl(path)).header("Authorization", "Bearer $token")
            .get().build()
    )
    // Retry once with a refreshed token when the server rejects the current one.
    if (response.code == 401 && tokenRefresher != null) {
        response.close()
        val refreshed = tokenRefresher()
        response = execute(
            Request.Builder().url(owner.resolveUrl(path)).header("Authorization", "Bearer $refreshed")
                .get().build()
        )
    }
    // Any body, even an error body, is read so that validateHttp can see its text together with
    // the status code.
    val body = response.body?.string().orEmpty()
    response.close()
    validateHttp(response.code, accepted, body)
    if (body.isBlank()) throw SocialCaptionError.Transport
    return json.decodeFromString(body)
}
