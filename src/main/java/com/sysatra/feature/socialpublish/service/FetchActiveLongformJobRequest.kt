/*
 * Looks up the active longform job by GET and returns it, or null when the server answers with
 * JSON null. Authorization and the single 401 retry follow the same pattern as the POST requests,
 * with no request body.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.builtins.nullable
import okhttp3.Request

internal suspend fun SocialCaptionClient.fetchActiveLongformJobIfPresent(
    owner: SocialCaptionClient,
    token: String,
    accepted: Set<Int>,
    path: String,
): LongformJobPollResult? {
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
    val bodyText = response.body?.string().orEmpty()
    response.close()
    validateHttp(response.code, accepted, bodyText)
    if (bodyText.isBlank()) throw SocialCaptionError.Transport
    // The nullable serializer maps a body of null to a null result. Because a blank body already
    // threw above, the absence of a job has to arrive as that literal text.
    return json.decodeFromString(LongformJobPollResult.serializer().nullable, bodyText)
}
