/*
 * Adds platform and app version headers only to requests whose host matches the API base URL's
 * host; requests to other hosts pass through unchanged.
 */
package com.sysatra.core.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object ClientTelemetry {
    const val PLATFORM_HEADER = "X-Platform"
    const val VERSION_HEADER = "X-App-Version"
    const val PLATFORM_ANDROID = "android"

    const val MAX_VERSION_LENGTH = 32

    fun versionHeaderValue(versionName: String?): String? {
        val trimmed = versionName?.trim().orEmpty()
        // A version that is blank, or longer than 32 characters after trimming, is left out rather
        // than cut short.
        if (trimmed.isEmpty() || trimmed.length > MAX_VERSION_LENGTH) return null
        return trimmed
    }

    fun appliesTo(requestUrl: HttpUrl, apiBaseUrl: String): Boolean {
        val base = apiBaseUrl.toHttpUrlOrNull() ?: return false
        // Only the host is compared, ignoring case; scheme, port and path are ignored, and a base
        // URL that does not parse matches nothing.
        return requestUrl.host.equals(base.host, ignoreCase = true)
    }

    fun decorate(
        request: Request,
        apiBaseUrl: String,
        versionName: String?,
    ): Request {
        if (!appliesTo(request.url, apiBaseUrl)) return request
        val builder = request.newBuilder()
            .header(PLATFORM_HEADER, PLATFORM_ANDROID)
        // header() replaces any existing value instead of adding a second one.
        versionHeaderValue(versionName)?.let { builder.header(VERSION_HEADER, it) }
        return builder.build()
    }
}
