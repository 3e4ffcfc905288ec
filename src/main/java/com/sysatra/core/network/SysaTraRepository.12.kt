package com.sysatra.core.network

import com.sysatra.core.model.BindPhoneSendRequest
import com.sysatra.core.model.BindPhoneVerifyRequest
import com.sysatra.core.model.BindPhoneVerifyResponse
import com.sysatra.core.model.BindWeChatCredentialRequest
import com.sysatra.core.model.ConfirmCredentialMergeRequest
import com.sysatra.core.model.RebindPhoneConfirmRequest
import com.sysatra.core.model.SmsSendResponse
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Every call runs inside withAuth and sends the value it passes in as a bearer header.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
    private val tokenProvider: AuthTokenProvider,
    private val refreshCoordinator: AuthTokenRefreshCoordinator,
) {
        companion object

        // ── 凭据与绑定 ─────────────────────────────────────
        suspend fun listCredentials() = withAuth { api.listCredentials(bearer(it)) }
        suspend fun unbindCredential(provider: String) = withAuth { api.unbindCredential(bearer(it), provider) }
        suspend fun bindPhoneSend(phone: String) = withAuth { api.bindPhoneSend(bearer(it), BindPhoneSendRequest(phone)) }
        // 409 的错误体仍是 BindPhoneVerifyResponse，按正常结果解码返回。
        suspend fun bindPhoneVerify(phone: String, smsCode: String): BindPhoneVerifyResponse =
            withAuth {
                try {
                    api.bindPhoneVerify(bearer(it), BindPhoneVerifyRequest(phone, smsCode))
                } catch (e: HttpException) {
                    // Only 409 becomes a result; every other status is rethrown through
                    // mapHttpException.
                    when (e.code()) {
                        409 -> {
                            // The error body can be read only once. A missing body becomes an
                            // empty string, and a decode failure escapes as the serializer's
                            // exception rather than a mapped API error.
                            val raw = e.response()?.errorBody()?.string().orEmpty()
                            Json.decodeFromString(BindPhoneVerifyResponse.serializer(), raw)
                        }
                        else -> throw mapHttpException(e)
                    }
                }
            }
        // 429 时尝试把错误体解码为 SmsSendResponse，解码失败再抛出 API 异常。
        suspend fun rebindPhoneSendNew(phone: String): SmsSendResponse =
            withAuth {
                try {
                    api.rebindPhoneSendNew(bearer(it), BindPhoneSendRequest(phone))
                } catch (e: HttpException) {
                    if (e.code() == 429) {
                        val raw = e.response()?.errorBody()?.string().orEmpty()
                        // If the body does not match SmsSendResponse, the failure becomes an API
                        // exception carrying status 429 and the raw body text.
                        runCatching { Json.decodeFromString(SmsSendResponse.serializer(), raw) }
                            .getOrElse { throw apiExceptionFromHttpBody(429, raw) }
                    } else {
                        // Other statuses leave as the raw HttpException, without going through
                        // mapHttpException.
                        throw e
                    }
                }
            }
        suspend fun rebindPhoneConfirm(newPhone: String, newCode: String) =
            withAuth { api.rebindPhoneConfirm(bearer(it), RebindPhoneConfirmRequest(newPhone, newCode)) }
        suspend fun confirmCredentialMerge(mergeToken: String, action: String) = withAuth { api.confirmCredentialMerge(bearer(it), ConfirmCredentialMergeRequest(mergeToken, action)) }
        suspend fun bindWeChatCredential(code: String) = withAuth { api.bindWeChatCredential(bearer(it), BindWeChatCredentialRequest(code)) }
}
