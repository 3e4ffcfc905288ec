package com.sysatra.core.network

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.ApplyJoinFamilyRequest
import com.sysatra.core.model.ApplyJoinFamilyResponse
import com.sysatra.core.model.EmptyJsonBody
import com.sysatra.core.model.FamilyDto
import com.sysatra.core.model.FeedbackListItemDto
import com.sysatra.core.model.FeedbackRequest
import com.sysatra.core.model.FeedbackThreadDetailDto
import com.sysatra.core.model.UpdateProfileRequest
import com.sysatra.core.model.UserDto
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.HttpException

@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
    private val tokenStore: AuthTokenStore,
) {
    suspend fun applyJoinFamily(
        inviteCode: String,
        message: String?,
    ): ApplyJoinFamilyResponse = withAuth { token ->
        api.applyJoinFamily(
            bearer(token),
            ApplyJoinFamilyRequest(
                inviteCode = inviteCode,
                message = message?.takeIf { it.isNotBlank() },
            ),
        )
    }

    /**
     * 撤回加入家庭的申请。
     */
    suspend fun cancelJoinRequest(groupId: String, requestId: String) {
        withAuth { token ->
            api.cancelJoinRequest(bearer(token), groupId, requestId)
        }
    }

    /**
     * Returns null both when the user has no family and when the network is unreachable, so
     * callers cannot tell the two apart.
     */
    suspend fun fetchMyFamily(): FamilyDto? = try {
        withAuth { token -> api.getMyFamily(bearer(token)) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown unchanged so the coroutine still stops instead of being turned
        // into a null result.
        throw e
    } catch (e: ApiException) {
        // Only the no-family and transient-network API errors map to null; every other API error
        // reaches the caller.
        if (e.isNoFamily() || e.isTransientNetwork()) null else throw e
    } catch (e: IOException) {
        null
    }

    suspend fun updateDisplayName(displayName: String): UserDto = withAuth { token ->
        val user = api.updateProfile(bearer(token), UpdateProfileRequest(displayName = displayName))
        // Keeps the stored display name in step with the server's copy; a null name is stored as
        // "".
        tokenStore.updateDisplayName(user.displayName ?: "")
        user
    }

    /**
     * 上报一次应用打开。
     * 401 抛 HttpException，其余非成功响应抛 ApiException。
     */
    suspend fun reportAppOpen() {
        withAuth {
            // The raw response is returned rather than thrown, so the status is checked by hand
            // below.
            val res = api.reportAppOpen(bearer(it), EmptyJsonBody)
            if (res.code() == 401) throw HttpException(res)
            if (!res.isSuccessful) {
                throw ApiException(res.code(), "record app open failed")
            }
        }
    }

    /**
     * 提交意见反馈。
     * 调用前由调用方收集 appVersion / osVersion / deviceModel。
     */
    suspend fun submitFeedback(
        body: String,
        appVersion: String,
        osVersion: String,
        deviceModel: String,
    ) {
        withAuth { token ->
            api.submitFeedback(
                bearer(token),
                FeedbackRequest(
                    body = body,
                    appVersion = appVersion,
                    osVersion = osVersion,
                    deviceModel = deviceModel,
                ),
            )
        }
    }

    /** 拉取反馈列表。 */
    suspend fun listFeedback(): List<FeedbackListItemDto> = withAuth { token ->
        api.listFeedback(bearer(token)).items
    }

    /** 拉一条反馈的完整线程。 */
    suspend fun fetchFeedbackThread(feedbackId: String): FeedbackThreadDetailDto = withAuth { token ->
        api.fetchFeedbackThread(bearer(token), feedbackId)
    }

}
