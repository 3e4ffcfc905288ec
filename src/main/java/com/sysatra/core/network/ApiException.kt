/*
 * Holds one failed call's status code, mapped message, optional payload and suspension flag, and
 * answers yes/no questions about which known error it was. Each flag checks the status code first,
 * where it has one. It then looks for a fixed token in `payload.error`, `payload.message` or the
 * exception message. The message is the text from mapApiErrorBody, or "HTTP <code>" when null is
 * passed. Unrecognised backend errors pass through that mapping unchanged, so their tokens stay
 * searchable. Every flag is recomputed on each read from the constructor values; nothing else is
 * stored.
 */
package com.sysatra.core.network

/**
 * 携带 HTTP 状态码与可选结构化错误体的接口异常。
 */
class ApiException(
    val code: Int,
    message: String?,
    /** 与后端 JSON 错误体一致时非空；非 JSON body 为 null */
    val payload: ApiErrorPayload? = null,
    /** 是否判定为账号停用，详见 [AccountSuspension.matchesHttp]。 */
    val isAccountSuspended: Boolean = false,
) : Exception(message ?: "HTTP $code") {

    val isUnauthorized: Boolean get() = code == 401

    /** 修复券不足（402）。 */
    val isInsufficientRestorationCredits: Boolean get() = code == 402

    /**
     * 尚未加入家庭（或已不在家庭）。后端典型：`403` + `not a family member`。
     */
    val isNotFamilyMember: Boolean
        get() {
            // Only the message is searched here, not the payload; a 403 whose message lacks the
            // phrase gives false.
            if (code != HttpStatusForbidden) return false
            val raw = message.orEmpty()
            if (raw.contains("not a family member", ignoreCase = true)) return true
            return false
        }

    /** 共享相册配额不足（`403` + `SHARED_ALBUM_QUOTA_EXCEEDED` / `FREE_CANNOT_CREATE_SHARED_ALBUM`）。 */
    val isSharedAlbumQuotaExceeded: Boolean
        get() {
            // The three sources are tried in order and the first hit returns; blank sources are
            // skipped by matchesSharedAlbumQuotaToken.
            if (code != HttpStatusForbidden) return false
            val err = payload?.error.orEmpty()
            if (matchesSharedAlbumQuotaToken(err)) return true
            val msg = message.orEmpty()
            if (matchesSharedAlbumQuotaToken(msg)) return true
            val msgKey = payload?.message.orEmpty()
            return matchesSharedAlbumQuotaToken(msgKey)
        }

    /**
     * 家庭人数配额已满（`403` + `MEMBER_QUOTA_EXCEEDED`）。
     */
    val isMemberQuotaExceeded: Boolean
        get() {
            if (code != HttpStatusForbidden) return false
            val err = payload?.error.orEmpty()
            // `payload.error` must equal the token exactly, while the two message sources only
            // need to contain it.
            if (err.equals("MEMBER_QUOTA_EXCEEDED", ignoreCase = true)) return true
            if (message.orEmpty().contains("MEMBER_QUOTA_EXCEEDED", ignoreCase = true)) return true
            if (payload?.message.orEmpty().contains("MEMBER_QUOTA_EXCEEDED", ignoreCase = true)) return true
            return false
        }

    /** 成员不存在（404 + member not found）。 */
    val isMemberNotFound: Boolean
        get() = code == 404 && containsErrorToken("member not found")

    /** 相册不存在（404 + album not found）。 */
    val isAlbumNotFound: Boolean
        get() = code == 404 && containsErrorToken("album not found")

    /** 用户尚未创建/加入家庭（错误含 no family）。 */
    val isNoFamily: Boolean
        get() = containsErrorToken("no family")

    /** HTTP 408 请求超时。 */
    val isTransientNetwork: Boolean
        get() = code == HttpStatusTimeout

    /** 已在家庭中（409 + `already_in_family`）。 */
    val isAlreadyInFamily: Boolean
        get() = code == 409 && containsErrorToken("already_in_family")

    /** 家庭容量已满（409 + family_capacity_exceeded）。 */
    val isFamilyCapacityExceeded: Boolean
        get() = code == 409 && containsErrorToken("family_capacity_exceeded")

    /** 调用者尚未加入任何家庭（422/409 + `fingerprint not in family`）。 */
    val isFingerprintNotInFamily: Boolean
        get() = (code == 422 || code == 409) && containsErrorToken("fingerprint not in family")

    /** 加入申请过于频繁（429 + join_request_rate_limited）。 */
    val isJoinRequestRateLimited: Boolean
        get() = code == 429 && containsErrorToken("join_request_rate_limited")

    /** 原图托管已达上限（403 + ORIGINAL_HOSTING_LIMIT）。 */
    val isOriginalHostingLimit: Boolean
        get() = code == 403 && containsErrorToken("ORIGINAL_HOSTING_LIMIT")

    /** 原图撤回被拒绝（403 + ORIGINAL_REVOKE_BLOCKED）。 */
    val isOriginalRevokeBlocked: Boolean
        get() = code == 403 && containsErrorToken("ORIGINAL_REVOKE_BLOCKED")

    /** 原图已撤回（409 + ALREADY_REVOKED）。 */
    val isOriginalAlreadyRevoked: Boolean
        get() = code == 409 && containsErrorToken("ALREADY_REVOKED")

    /** 服务端返回的结构化错误码（`payload.error` 或 `payload.message`）。 */
    val structuredErrorCode: String?
        get() = payload?.error?.takeIf { it.isNotBlank() }
            ?: payload?.message?.takeIf { it.isNotBlank() }

    /** 加入家庭：用户输入的邀请码无效（404）。 */
    val isInviteCodeInvalidForJoin: Boolean
        get() {
            if (code != 404) return false
            // Both texts are lowercased before matching; `payload.message` is not consulted,
            // unlike containsErrorToken.
            val m = message.orEmpty().lowercase()
            val e = payload?.error.orEmpty().lowercase()
            return m.contains("invite code invalid") || m.contains("invite invalid") ||
                e.contains("invite code invalid") || e.contains("invite invalid")
        }

    /**
     * Substring match, ignoring case, across `payload.error`, `payload.message` and then the
     * message; e.g. "no family" matches inside longer text. isNoFamily applies it with no status
     * check, so any code can set that flag.
     */
    private fun containsErrorToken(token: String): Boolean {
        if (payload?.error.orEmpty().contains(token, ignoreCase = true)) return true
        if (payload?.message.orEmpty().contains(token, ignoreCase = true)) return true
        return message.orEmpty().contains(token, ignoreCase = true)
    }

    private fun matchesSharedAlbumQuotaToken(source: String): Boolean {
        // An empty or whitespace-only source never matches, even before the token checks.
        if (source.isBlank()) return false
        return source.contains("SHARED_ALBUM_QUOTA_EXCEEDED", ignoreCase = true) ||
            source.contains("FREE_CANNOT_CREATE_SHARED_ALBUM", ignoreCase = true)
    }

    /**
     * 403 and 408 are named here; the other flags compare against literal codes.
     */
    private companion object {
        @Suppress("ConstPropertyName")
        const val HttpStatusForbidden: Int = 403

        @Suppress("ConstPropertyName")
        const val HttpStatusTimeout: Int = 408
    }
}
