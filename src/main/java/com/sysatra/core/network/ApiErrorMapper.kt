/*
 * Turns a failed response's HTTP status and body into a user-facing message, a decoded error
 * payload and an ApiException. mapApiErrorBody picks the message: a blank body falls back on the
 * status code. A JSON body uses its `error` field, or `message` when that is blank, matched
 * against known phrases. Any other body is searched as raw text for the same phrases.
 * apiExceptionFromHttpBody calls mapApiErrorBody and parseApiErrorPayload on the same body, each
 * parsing it on its own, and adds the AccountSuspension check.
 */
package com.sysatra.core.network

import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Unknown keys, loose syntax and unusable values do not make decoding throw, so more bodies still
 * yield a payload.
 */
private val apiErrorJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

internal fun mapApiErrorBody(body: String?, httpCode: Int = 0): String {
    if (body.isNullOrBlank()) {
        // Only 401 and 402 have fixed texts; for example, a null body with code 500 gives the
        // generic text with 500 in it, and with the default code it shows 0.
        return when (httpCode) {
            401 -> "登录已过期，请重新登录"
            402 -> "修复券不足"
            else -> "请求失败（$httpCode）"
        }
    }
    return try {
        val json = JSONObject(body)
        // `optString` returns an empty string for a missing key, so this falls through to
        // `message` and then to the blank-body case below.
        val err = json.optString("error").ifBlank { json.optString("message") }
        when {
            // The first four phrases must equal the whole error text, ignoring case, while the
            // later checks only need it to contain the phrase; the first matching branch wins.
            err.equals("invalid code", ignoreCase = true) -> "验证码错误或已失效，请重新获取"
            err.equals("wechat session expired", ignoreCase = true) -> "微信登录已过期，请重新授权"
            err.equals("invalid token", ignoreCase = true) -> "登录已过期，请返回「我的」重新登录后再试"
            err.equals("Not logged in", ignoreCase = true) -> "登录已失效，请重新登录"
            else -> when {
                err.contains("transfer ownership before dissolve", ignoreCase = true) ->
                    "请先移出其他成员，或先转交家庭管理后再解散。"
                err.contains("owner cannot leave", ignoreCase = true) ->
                    "家主不能直接退出，请先转让家主，或解散家庭。"
                AccountSuspension.matchesMessage(err) ->
                    "该账号因违反社区规范已被停用，你发布的照片与评价已从公开页面隐藏。" +
                        "停用期间 App 内的请求会被拒绝；如需申诉，请邮件联系 support@help.example。"
                // A valid JSON body with neither field is shown as it stands.
                err.isBlank() -> body
                else -> err
            }
        }
    } catch (_: Exception) {
        // 非 JSON 错误体：直接在原文中匹配关键字
        val rawHaystack = body
        // Reached when `JSONObject` throws, e.g. for plain text or HTML bodies; here every phrase
        // is a substring match, so text around it no longer matters.
        when {
            rawHaystack.contains("invalid code", ignoreCase = true) -> "验证码错误或已失效，请重新获取"
            rawHaystack.contains("wechat session expired", ignoreCase = true) -> "微信登录已过期，请重新授权"
            rawHaystack.contains("invalid token", ignoreCase = true) -> "登录已过期，请返回「我的」重新登录后再试"
            rawHaystack.contains("Not logged in", ignoreCase = true) -> "登录已失效，请重新登录"
            rawHaystack.contains("transfer ownership before dissolve", ignoreCase = true) ->
                "请先移出其他成员，或先转交家庭管理后再解散。"
            rawHaystack.contains("owner cannot leave", ignoreCase = true) ->
                "家主不能直接退出，请先转让家主，或解散家庭。"
            AccountSuspension.matchesMessage(body) ->
                "该账号因违反社区规范已被停用，你发布的照片与评价已从公开页面隐藏。" +
                    "停用期间 App 内的请求会被拒绝；如需申诉，请邮件联系 support@help.example。"
            else -> body
        }
    }
}

/**
 * 解析后端 JSON 错误体，供构造 [ApiException] 使用。
 * `error` 为空时以 `message` 代替；二者皆空或解析失败时返回 null。
 */
internal fun parseApiErrorPayload(body: String?): ApiErrorPayload? {
    // Blank or undecodable bodies, and bodies whose `error` and `message` are both blank, all give
    // null.
    if (body.isNullOrBlank()) return null
    return try {
        val decoded = apiErrorJson.decodeFromString(ApiErrorPayload.serializer(), body)
        val error = decoded.error?.takeIf { it.isNotBlank() }
            ?: decoded.message?.takeIf { it.isNotBlank() }
        // The chosen text is written into `error`, so `{"message":"x"}` becomes a payload whose
        // `error` is "x".
        error?.let { decoded.copy(error = it) }
    } catch (_: Exception) {
        null
    }
}

/** HTTP 非 2xx 响应：与后端 JSON 错误体统一包装为 ApiException。 */
internal fun apiExceptionFromHttpBody(httpCode: Int, body: String?): ApiException {
    // Non-JSON bodies give a null payload but still get a message from mapApiErrorBody.
    val payload = parseApiErrorPayload(body)
    return ApiException(
        code = httpCode,
        message = mapApiErrorBody(body, httpCode),
        payload = payload,
        isAccountSuspended = AccountSuspension.matchesHttp(httpCode, body),
    )
}
