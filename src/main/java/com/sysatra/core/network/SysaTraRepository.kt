package com.sysatra.core.network

import com.sysatra.core.datastore.AuthSessionEventStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AuthSessionResponse
import com.sysatra.core.model.CreateFamilyRequest
import com.sysatra.core.model.CreateFamilyResponse
import com.sysatra.core.model.InviteCodeResolveResponse
import com.sysatra.core.model.JoinFamilyRequest
import com.sysatra.core.model.JoinFamilyResponse
import com.sysatra.core.model.ResolveInviteCodeRequest
import com.sysatra.core.model.SmsSendRequest
import com.sysatra.core.model.SmsVerifyRequest
import com.sysatra.core.model.WeChatBindPhoneRequest
import com.sysatra.core.model.WeChatBindPhoneResponse
import com.sysatra.core.model.WeChatConfirmMergeRequest
import com.sysatra.core.model.WeChatExchangeRequest
import com.sysatra.core.model.WeChatExchangeResponse
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import retrofit2.HttpException

@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
    private val tokenStore: AuthTokenStore,
    private val sessionEventStore: AuthSessionEventStore,
    private val blobUploadClient: BlobUploadClient,
) {
    private val refreshMutex = Mutex()

    suspend fun fetchAppConfig(): AppConfigDto = api.getAppConfig()

    suspend fun sendSmsCode(phone: String) {
        // HttpException is not mapped here, unlike the WeChat calls, so callers see the raw
        // Retrofit exception.
        api.sendSms(SmsSendRequest(phone = phone))
    }

    suspend fun verifySmsCode(phone: String, code: String): AuthSessionResponse {
        val result = api.verifySms(SmsVerifyRequest(phone = phone, code = code))
        // The session is stored before the result is returned. A failure while storing reaches the
        // caller instead of the result.
        persistSession(result)
        return result
    }

    suspend fun wechatExchange(code: String, deviceId: String): WeChatExchangeResponse {
        return try {
            // No session is persisted here; this response type is not an AuthSessionResponse.
            api.wechatExchange(WeChatExchangeRequest(code, deviceId))
        } catch (e: HttpException) {
            throw mapHttpException(e)
        }
    }

    suspend fun wechatBindPhone(tempToken: String, phone: String, smsCode: String): WeChatBindPhoneResponse {
        return try {
            api.wechatBindPhone(WeChatBindPhoneRequest(tempToken, phone, smsCode))
        } catch (e: HttpException) {
            // A 409 here is an expected answer, not a failure: its error body carries a
            // WeChatBindPhoneResponse that is returned to the caller. Every other HTTP error is
            // mapped and thrown.
            if (e.code() == 409) {
                // The OkHttp error body can be read only once, so it is read into a string once
                // and then decoded from that string.
                val body = e.response()?.errorBody()?.string().orEmpty()
                return Json.decodeFromString(WeChatBindPhoneResponse.serializer(), body)
            }
            throw mapHttpException(e)
        }
    }

    suspend fun wechatConfirmMerge(
        tempToken: String,
        phone: String,
        smsCode: String,
        mergeTargetUserId: String,
    ): AuthSessionResponse {
        return try {
            api.wechatConfirmMerge(
                WeChatConfirmMergeRequest(
                    tempToken,
                    phone,
                    smsCode,
                    mergeTargetUserId,
                ),
            ).also { persistSession(it) }
        } catch (e: HttpException) {
            throw mapHttpException(e)
        }
    }

    /** Persists a session returned by a WeChat sign-in step (same as confirm-merge). */
    suspend fun persistWeChatSession(response: AuthSessionResponse) {
        persistSession(response)
    }

    suspend fun createFamily(name: String): CreateFamilyResponse {
        return withAuth { token ->
            api.createFamily(authorization = bearer(token), request = CreateFamilyRequest(name = name))
        }
    }

    suspend fun joinFamily(inviteCode: String): JoinFamilyResponse {
        return withAuth { token ->
            api.joinFamily(authorization = bearer(token), request = JoinFamilyRequest(inviteCode = inviteCode))
        }
    }

    suspend fun resolveInviteCode(inviteCode: String): InviteCodeResolveResponse {
        return withAuth { token ->
            api.resolveInviteCode(
                authorization = bearer(token),
                request = ResolveInviteCodeRequest(inviteCode = inviteCode),
            )
        }
    }

    companion object {
        private const val AUTH_SESSION_TAG = "FNAuthSession"
        const val MY_MEMBERSHIPS_PAGE_LIMIT = 500
    }
}
