/*
 * Detects the server's account-suspended reply, which is a 403 whose body or message contains
 * "account suspended" in any case, and sorts suspension-probe responses into outcomes.
 * matchesMessage and matchesHttp are the basic checks. matchesThrowable and the throwable form of
 * probeOutcome walk an exception's cause chain; for an HttpException they read the error body
 * through peekHttpExceptionBody without consuming it. The code-and-body probeOutcome maps a
 * suspended 403 to StillSuspended, a 401 containing "token revoked" to SessionInvalid, and
 * anything else to Inconclusive. Neither overload ever returns Restored.
 */
package com.sysatra.core.network

import retrofit2.HttpException

/**
 * 识别"账号已被停用"的 403 响应：响应体或异常 message 中带固定 marker `"account suspended"`。
 */
object AccountSuspension {

    /**
     * 服务端返回的停用 marker，匹配时忽略大小写。
     */
    const val SERVER_MESSAGE: String = "account suspended"

    /**
     * 用户在 App 里能看到的提示文案。
     */
    const val USER_FACING_MESSAGE: String =
        "该账号因违反社区规范已被停用，你发布的照片与评价已从公开页面隐藏。" +
        "停用期间 App 内的请求会被拒绝；如需申诉，请邮件联系 support@photoapp.example。"

    /**
     * A null message gives false; "Account Suspended by admin" matches because case is ignored.
     */
    fun matchesMessage(message: String?): Boolean =
        message?.contains(SERVER_MESSAGE, ignoreCase = true) == true

    /**
     * Only status 403 counts, so a 401 with the same body is not treated as a suspension.
     */
    fun matchesHttp(code: Int, body: String?): Boolean =
        code == 403 && matchesMessage(body)

    /**
     * 沿异常的 cause 链查找 [ApiException] 或 [HttpException]，任一处命中停用 403 即返回 true。
     */
    fun matchesThrowable(error: Throwable): Boolean {
        val seen = HashSet<Throwable>()
        var current: Throwable? = error
        // seen.add returns false for a throwable already visited, so a cyclic cause chain ends the
        // loop instead of repeating forever.
        while (current != null && seen.add(current)) {
            when (current) {
                is ApiException ->
                    if (current.isAccountSuspended || matchesHttp(current.code, current.message)) {
                        return true
                    }
                is HttpException -> {
                    if (matchesHttp(current.code(), peekHttpExceptionBody(current))) {
                        return true
                    }
                }
            }
            // A non-matching ApiException or HttpException does not end the search; the walk goes
            // on to its cause.
            current = current.cause
        }
        return false
    }

    /**
     * 申诉探测的响应解释：403 停用 → 仍停用；401 且带 token 失效 marker → session 失效；其余均无结论。
     */
    fun probeOutcome(code: Int, body: String?): AccountSuspensionProbe = when {
        matchesHttp(code, body) ->
            AccountSuspensionProbe.StillSuspended
        // A 403 carrying "token revoked" but not the suspension marker falls through to
        // Inconclusive.
        code == 401 && body?.contains(TOKEN_REVOKED, ignoreCase = true) == true ->
            AccountSuspensionProbe.SessionInvalid
        else ->
            AccountSuspensionProbe.Inconclusive
    }

    fun probeOutcome(error: Throwable): AccountSuspensionProbe {
        val seen = HashSet<Throwable>()
        var current: Throwable? = error
        while (current != null && seen.add(current)) {
            when (current) {
                is ApiException -> {
                    if (current.isAccountSuspended) return AccountSuspensionProbe.StillSuspended
                    // The first ApiException or HttpException in the chain decides the outcome
                    // even when it is not a suspension; only other throwable types pass on to
                    // their cause.
                    return probeOutcome(current.code, current.message)
                }
                is HttpException -> {
                    return probeOutcome(current.code(), peekHttpExceptionBody(current))
                }
                else -> current = current.cause
            }
        }
        // Reached when the chain ends or repeats without meeting either exception type.
        return AccountSuspensionProbe.Inconclusive
    }

    /**
     * 先通过 peekBody 读取原始响应体（不消费流），读不到内容时再读 `errorBody()`；读取失败返回 null。
     */
    private const val PEEK_BYTES: Long = 8 * 1024

    /**
     * peekBody returns at most PEEK_BYTES (8192) bytes, so a marker placed beyond that point in a
     * longer body is not seen.
     */
    fun peekHttpExceptionBody(error: HttpException): String? {
        val peeked = runCatching {
            error.response()?.raw()?.peekBody(PEEK_BYTES)?.string()
        }.getOrNull()
        // An empty peek falls back to peeking errorBody(), which leaves it for later readers; an
        // exception from either read becomes null.
        if (!peeked.isNullOrEmpty()) return peeked
        return runCatching { error.response()?.errorBody()?.source()?.peek()?.readUtf8() }.getOrNull()
    }

    /** 401 响应中表示 token 已失效的 marker。 */
    const val TOKEN_REVOKED: String = "token revoked"
}
