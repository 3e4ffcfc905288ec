package com.sysatra.core.network

import com.sysatra.core.model.AlbumDescriptionGenerateRequest
import com.sysatra.core.model.AlbumDescriptionGenerateResponse
import com.sysatra.core.model.AlbumDescriptionGenerationSnapshotDto
import com.sysatra.core.model.AlbumDescriptionGetResponse
import com.sysatra.core.model.AlbumDescriptionPutRequest
import com.sysatra.core.model.AlbumDescriptionPutResponse
import com.sysatra.core.model.CaptionQuotaResponseDto
import com.sysatra.core.model.CheckAlbumMembershipRequest
import com.sysatra.core.model.CheckAlbumMembershipResponse
import com.sysatra.core.model.DeletePushTokenRequest
import com.sysatra.core.model.RegisterPushTokenRequest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Every call runs inside withAuth and passes its token through bearer() before reaching the api.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi
) {
    /** 获取已有相册介绍。 */
    suspend fun getAlbumDescription(albumId: String): AlbumDescriptionGetResponse =
        withAuth { api.getAlbumDescription(bearer(it), albumId) }

    /** 成员：令服务端生成相册介绍。 */
    suspend fun generateAlbumDescription(
        albumId: String,
        request: AlbumDescriptionGenerateRequest
    ): AlbumDescriptionGenerateResponse =
        withAuth { api.generateAlbumDescription(bearer(it), albumId, request) }

    /** 成员：保存手写/编辑后的介绍全文。 */
    suspend fun putAlbumDescription(
        albumId: String,
        text: String,
        generationSnapshot: AlbumDescriptionGenerationSnapshotDto? = null
    ): AlbumDescriptionPutResponse =
        withAuth {
            // generationSnapshot defaults to null, so a plain text save sends no snapshot
            // alongside the text.
            api.putAlbumDescription(
                bearer(it),
                albumId,
                AlbumDescriptionPutRequest(text = text, generationSnapshot = generationSnapshot)
            )
        }

    /** 成员：删除介绍。 */
    suspend fun deleteAlbumDescription(albumId: String) {
        // The response from the server is discarded, so this function returns Unit.
        withAuth { api.deleteAlbumDescription(bearer(it), albumId) }
    }

    /** 相册文案额度。 */
    suspend fun fetchCaptionQuota(): CaptionQuotaResponseDto =
        withAuth { token -> api.getCaptionQuota(bearer(token)) }

    /** 按人物在服务端筛选相册，返回命中的 fingerprintId 集合。 */
    suspend fun filterAlbumByPersons(
        albumId: String,
        personIds: List<String>,
        familyId: String? = null
    ): Set<String> = withAuth { token ->
        api.filterAlbumByPersons(bearer(token), albumId, personIds, familyId).toSet()
    }

    /** 端侧注册推送 token。 */
    suspend fun registerPushToken(deviceId: String, token: String) {
        // The lambda parameter is named accessToken so it is not confused with the push token
        // argument, which goes in the request body.
        withAuth { accessToken ->
            api.registerPushToken(
                bearer(accessToken),
                RegisterPushTokenRequest(
                    deviceId = deviceId,
                    platform = "android",
                    provider = "getui",
                    token = token
                )
            )
        }
    }

    /** 删除本设备在服务端的推送 token 注册；未传入有效 accessToken 时走 withAuth。 */
    suspend fun deletePushToken(deviceId: String, accessToken: String? = null) {
        // Both paths share this one lambda, so the request body is identical either way. The
        // provider value matches the one registerPushToken sends.
        val send: suspend (String) -> Unit = { token ->
            api.deletePushToken(
                bearer(token),
                DeletePushTokenRequest(deviceId = deviceId, provider = "getui")
            )
        }
        // A non-blank accessToken is sent as given and skips withAuth. A null or blank one falls
        // back to the token that withAuth supplies.
        if (accessToken.isNullOrBlank()) withAuth(send) else send(accessToken)
    }

    /** 相册内存在性：服务端判断这些 album 中是否含有目标 fingerprintId。 */
    suspend fun checkAlbumMembership(
        fingerprintId: String,
        albumIds: List<String>
    ): List<String> = checkAlbumMembershipDetailed(fingerprintId, albumIds).containedIn

    /** 相册内存在性的完整响应；[checkAlbumMembership] 只取其中的 containedIn。 */
    suspend fun checkAlbumMembershipDetailed(
        fingerprintId: String,
        albumIds: List<String>
    ): CheckAlbumMembershipResponse =
        withAuth {
            api.checkMyAlbumMembership(
                bearer(it),
                CheckAlbumMembershipRequest(fingerprintId, albumIds)
            )
        }
}
