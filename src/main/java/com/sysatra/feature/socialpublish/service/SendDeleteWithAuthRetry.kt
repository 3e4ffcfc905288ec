/*
 * Sends a DELETE on the IO dispatcher and checks only its status, never decoding a body.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 带 401 自动重试的 DELETE。
 * makeRequest lambda 接收 token → 构建 Request。
 */
suspend fun ArticleDraftClient.sendDeleteWithAuthRetry(
    makeRequest: (String) -> Request,
    token: String,
) {
    withContext(Dispatchers.IO) {
        val (data, code) = execute(makeRequest(token))
        // After a 401, makeRequest builds the request again with the refreshed token, and only
        // that retry's status is validated.
        if (code == 401 && tokenRefresher != null && token.isNotEmpty()) {
            val fresh = tokenRefresher!!.invoke()
            val (d2, c2) = execute(makeRequest(fresh))
            validateHttp(c2, d2)
            return@withContext
        }
        validateHttp(code, data)
    }
}
