/*
 * Sends one reaction for an album straight to the server over HttpURLConnection. It uses POST to
 * add a reaction and DELETE to remove one. The body is hand-built JSON with the fingerprint and
 * preset codes. send builds the URL from the session, jsonBody assembles the body, and escape
 * quotes each value. The call returns nothing, and any failure is ignored.
 */
package com.sysatra.core.widgetfeed

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * 在 widget 内直接向 /albums/{id}/reactions 发送 reaction（remove 时使用 DELETE）。
 */
object WidgetReactionDirectClient {
    fun send(
        session: WidgetApiSession,
        albumId: String,
        fingerprintId: String,
        presetCode: String,
        remove: Boolean,
    ) {
        // Returns without any network call when the token, base URL or album id is blank;
        // fingerprint and preset are not checked.
        if (session.token.isBlank() || session.baseURL.isBlank() || albumId.isBlank()) return
        // Trimming trailing slashes keeps a base ending in '/' from yielding '//albums'.
        val base = session.baseURL.trimEnd('/')
        val url = URL("$base/albums/$albumId/reactions")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = if (remove) "DELETE" else "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer ${session.token}")
        }
        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(jsonBody(fingerprintId, presetCode))
            }
            // Reading responseCode makes the request complete; the status value itself is
            // discarded.
            connection.responseCode
        } catch (_: Exception) {
            // swallow
        } finally {
            connection.disconnect()
        }
    }

    private fun jsonBody(fingerprintId: String, presetCode: String): String {
        return "{\"fingerprint_id\":\"${escape(fingerprintId)}\",\"preset_code\":\"${escape(presetCode)}\"}"
    }

    private fun escape(value: String): String {
        val sb = StringBuilder(value.length)
        for (ch in value) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }
}
