/*
 * Wraps the app's HTTP API: each public suspend method builds a request body, attaches a bearer
 * token and returns the parsed response, or throws an exception mapped from the HTTP error. Calls
 * that carry a token normally run inside withAuth. It reads the stored access token, and after a
 * 401 it refreshes the tokens under refreshMutex and retries the call once. It also turns HTTP and
 * IO failures into ApiException, RestorationCreditsException or a 408 ApiException. Family-scoped
 * calls also go through withFamily, which resolves the family id from the token store or the
 * server and retries once with a freshly fetched family after a not-a-family-member error. Sign-in
 * results are saved into AuthTokenStore by persistSession. Sign-out, rejected refreshes and
 * revoked suspension probes clear it through clearSessionLogged, which first records the reason in
 * AuthSessionEventStore.
 */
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
import com.sysatra.core.model.AlbumDetailDto
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumMembershipRowDto
import com.sysatra.core.model.AlbumMembershipsResponse
import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.core.model.AlbumPhotoListVisibility
import com.sysatra.core.model.AlbumPhotosPageDto
import com.sysatra.core.model.CreateAlbumRequest
import com.sysatra.core.model.FeedbackMessageRequest
import com.sysatra.core.model.PatchPresentationGroupRequest
import com.sysatra.core.model.PatchPresentationGroupResponse
import com.sysatra.core.model.PublishPersonTagItemDto
import com.sysatra.core.model.AcceptAlbumInviteRequest
import com.sysatra.core.model.AddAlbumPhotosRequest
import com.sysatra.core.model.AddAlbumPhotosResponse
import com.sysatra.core.model.SetAlbumCoverRequest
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
import com.sysatra.core.model.CreatePersonRequest
import com.sysatra.core.model.DismissMergeSuggestionRequest
import com.sysatra.core.model.MergePersonRequest
import com.sysatra.core.model.MergeSuggestionDto
import com.sysatra.core.model.PersonDto
import com.sysatra.core.model.PrintIntentDto
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.core.model.UpdatePersonRequest
import com.sysatra.core.model.BlobUploadInitResponse
import com.sysatra.core.model.FingerprintBatchRequest
import com.sysatra.core.model.FingerprintBatchResponse
import com.sysatra.core.model.FingerprintMetadataUpsertResponse
import com.sysatra.core.model.ShareUploadFingerprintDto
import com.sysatra.core.model.ApplySceneMutationsRequest
import com.sysatra.core.model.ApplySceneMutationsResponse
import com.sysatra.core.model.PublishPersonTagsRequest
import com.sysatra.core.model.PublishPersonTagsResponse
import com.sysatra.core.model.RestorationJobDto
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import com.sysatra.core.model.CreateCustomGroupRequest
import com.sysatra.core.model.FamilyJoinRequestDto
import com.sysatra.core.model.GroupMemberDto
import com.sysatra.core.model.GroupSummaryDto
import com.sysatra.core.model.UpdateGroupRequest
import com.sysatra.core.model.ShippingAddressDto
import com.sysatra.core.model.ShippingAddressRequest
import com.sysatra.core.model.TransferOwnershipRequest
import com.sysatra.core.model.UpdateMemberRoleRequest
import com.sysatra.core.model.BindPhoneSendRequest
import com.sysatra.core.model.BindPhoneVerifyRequest
import com.sysatra.core.model.BindPhoneVerifyResponse
import com.sysatra.core.model.BindWeChatCredentialRequest
import com.sysatra.core.model.ConfirmCredentialMergeRequest
import com.sysatra.core.model.RebindPhoneConfirmRequest
import com.sysatra.core.model.SmsSendResponse
import com.sysatra.core.model.AccountDeletionRequestBody
import com.sysatra.core.model.AccountDeletionRequestResponse
import com.sysatra.core.model.AccountDeletionStatusDto
import com.sysatra.core.model.BindAppleCredentialRequest
import com.sysatra.core.model.CreateOriginalRequestBody
import com.sysatra.core.model.ExportJobCreateResponse
import com.sysatra.core.model.ExportJobStatusResponse
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestListResponse
import com.sysatra.core.model.RespondOriginalRequestBody
import com.sysatra.core.model.FamilyOriginalConsentDto
import com.sysatra.core.model.HotelHistorySearchResponse
import com.sysatra.core.model.HotelStayListResponse
import com.sysatra.core.model.HotelStayRecord
import com.sysatra.core.model.HotelStayWriteRequest
import com.sysatra.core.model.POISearchResponse
import com.sysatra.core.model.SetFamilyOriginalConsentBody
import com.sysatra.core.model.WishlistOkResponse
import com.sysatra.core.model.MyPoiReviewListResponse
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistListResponse
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistPlaceWriteRequest
import com.sysatra.core.model.WishlistPlacesBatchRequest
import com.sysatra.core.model.WishlistPlacesBatchResponse
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.core.model.WishlistWriteRequest
import com.sysatra.core.model.MyCityDetailDto
import com.sysatra.core.model.MyCityGuessLinkResponse
import com.sysatra.core.model.MyCityListResponse
import com.sysatra.core.model.MyCityLocationUnlockRequest
import com.sysatra.core.model.MyCityLocationUnlockResponse
import com.sysatra.core.model.MyCityPlacesResponse
import com.sysatra.core.model.MyCitySaveRequest
import com.sysatra.core.model.MyCitySaveResponse
import com.sysatra.core.model.MyCityVisitResponse
import com.sysatra.core.model.WishlistFollowResponse
import com.sysatra.core.model.WishlistReportRequest
import com.sysatra.core.model.WishlistVisitRequest
import com.sysatra.core.model.WishlistVisitResponse
import com.sysatra.core.model.WishlistBlurbRequest
import com.sysatra.core.model.WishlistCoverDto
import com.sysatra.core.model.WishlistCoverListResponse
import com.sysatra.core.model.WishlistCoverOrderRequest
import com.sysatra.core.model.WishlistCoverUploadCompleteRequest
import com.sysatra.core.model.WishlistCoverUploadInitRequest
import com.sysatra.core.model.WishlistReorderRequest
import com.sysatra.core.model.WishlistRouteDto
import com.sysatra.core.model.WishlistVisibilityRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.sysatra.core.model.PoiReviewCaptionRequest
import com.sysatra.core.model.PoiReviewCaptionResponse
import com.sysatra.core.model.WishlistAiDraftRequest
import com.sysatra.core.model.WishlistAiDraftResponse
import com.sysatra.core.model.WishlistCitySignalRequest
import com.sysatra.core.model.WishlistPlaceSuggestionsAnchor
import com.sysatra.core.model.WishlistPlaceSuggestionsRequest
import com.sysatra.core.model.WishlistPlaceSuggestionsResponse
import com.sysatra.core.model.WishlistPoiReviewDto
import com.sysatra.core.model.WishlistPoiReviewListResponse
import com.sysatra.core.model.WishlistPoiReviewWriteRequest
import com.sysatra.core.model.WishlistRoutePointDto
import com.sysatra.core.model.WishlistRoutePreviewRequest
import com.sysatra.core.model.POISearchItem
import com.sysatra.core.model.PoiIdentityItemRequest
import com.sysatra.core.model.PoiIdentityRequest
import com.sysatra.core.model.RegeoSearchResponse
import com.sysatra.core.model.WishlistPoiCommunityRequest
import com.sysatra.core.model.WishlistPoiCommunitySliceDto
import com.sysatra.core.model.WishlistPoiImageDto
import com.sysatra.core.model.WishlistPoiMediaCompleteRequest
import com.sysatra.core.model.WishlistPoiMediaInitRequest
import com.sysatra.core.model.AlbumActionOkResponse
import com.sysatra.core.model.AlbumInviteResponseDto
import com.sysatra.core.model.AlbumSharingStatusDto
import com.sysatra.core.model.CreateAlbumInviteRequest
import com.sysatra.core.model.CreateMpShareRequest
import com.sysatra.core.model.MpShareResponseDto
import com.sysatra.core.model.OriginalDownloadUrlsResponse
import com.sysatra.core.model.OriginalUploadResponseDto
import com.sysatra.core.model.RegeoBatchItem
import com.sysatra.core.model.RegeoBatchRequest
import com.sysatra.core.model.RegeoBatchResponse
import com.sysatra.core.model.AlbumGroupAccessResponseDto
import com.sysatra.core.model.AlbumParticipantDto
import com.sysatra.core.model.AlbumReactionDto
import com.sysatra.core.model.AlbumReactionRequest
import com.sysatra.core.model.SetAlbumGroupAccessRequest
import com.sysatra.core.model.SetAlbumGroupAccessResponseDto
import com.sysatra.core.model.SetParticipantRoleRequest
import com.sysatra.core.model.SetParticipantRoleResponse
import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.BillingOrderStatusDto
import com.sysatra.core.model.CloudShareAlbumBreakdownResponseDto
import com.sysatra.core.model.CloudStorageDetailDto
import com.sysatra.core.model.CreateBillingOrderBody
import com.sysatra.core.model.CreditBalanceResponseDto
import com.sysatra.core.model.EntitlementResponseDto
import com.sysatra.core.model.RechargeOrderResponseDto
import com.sysatra.core.model.RestorePackOrderResponseDto
import com.sysatra.core.model.SubscriptionOrderResponseDto
import com.sysatra.core.model.SubscriptionUpgradeQuoteDto
import com.sysatra.core.model.AlbumPoliciesDto
import com.sysatra.core.model.CloudShareAlbumReleaseResponseDto
import com.sysatra.core.model.PhotographerOriginalUploadListResponse
import com.sysatra.core.model.PhotographerOriginalUploadPhotoRevokeResponseDto
import com.sysatra.core.model.PhotographerOriginalUploadRevokeResponseDto
import com.sysatra.core.model.UpdateAlbumRequest
import java.net.HttpURLConnection
import android.util.Log
import com.sysatra.core.model.RefreshTokenRequest
import kotlinx.coroutines.sync.withLock

/**
 * Being a singleton matters because refreshMutex lives in the instance: only a single repository
 * serializes token refreshes for the whole process. api, tokenStore and blobUploadClient are
 * internal rather than private, so same-module helpers that receive this repository (the album
 * loaders below get `this`) can reach them.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    internal val api: SysaTraApi,
    internal val tokenStore: AuthTokenStore,
    private val sessionEventStore: AuthSessionEventStore,
    internal val blobUploadClient: BlobUploadClient,
) {
    // Serializes token refreshes so only one runs at a time.
    private val refreshMutex = Mutex()

    /**
     * Runs without a token and outside withAuth, so HTTP and IO failures reach the caller as raw
     * Retrofit or IO exceptions, not as ApiException.
     */
    suspend fun fetchAppConfig(): AppConfigDto = api.getAppConfig()

    /**
     * No token and no withAuth: the response is discarded, and a failed send surfaces as the raw
     * HttpException or IOException.
     */
    suspend fun sendSmsCode(phone: String) {
        api.sendSms(SmsSendRequest(phone = phone))
    }

    /**
     * Unlike the WeChat calls below, HTTP errors here are not passed through mapHttpException, so
     * callers see the raw HttpException.
     */
    suspend fun verifySmsCode(phone: String, code: String): AuthSessionResponse {
        val result = api.verifySms(SmsVerifyRequest(phone = phone, code = code))
        // The session is stored before the result is returned, so by the time the caller sees the
        // response the token store already holds the new tokens, user and (if present) family.
        persistSession(result)
        return result
    }

    /**
     * Pre-login step: no bearer token is sent and nothing is stored. Only HttpException is mapped;
     * IO errors propagate unchanged.
     */
    suspend fun wechatExchange(code: String, deviceId: String): WeChatExchangeResponse {
        return try {
            api.wechatExchange(WeChatExchangeRequest(code, deviceId))
        } catch (e: HttpException) {
            throw mapHttpException(e)
        }
    }

    suspend fun wechatBindPhone(tempToken: String, phone: String, smsCode: String): WeChatBindPhoneResponse {
        return try {
            api.wechatBindPhone(WeChatBindPhoneRequest(tempToken, phone, smsCode))
        } catch (e: HttpException) {
            // 409 is not treated as a failure: its error body has the same shape as a successful
            // response, so it is decoded and returned as a normal result for the caller to
            // inspect.
            if (e.code() == 409) {
                // The error body can be read only once, so this branch must not also call
                // mapHttpException for the same exception. A body that does not decode makes the
                // serialization error propagate unmapped.
                val body = e.response()?.errorBody()?.string().orEmpty()
                return Json.decodeFromString(WeChatBindPhoneResponse.serializer(), body)
            }
            throw mapHttpException(e)
        }
    }

    /**
     * Final WeChat step when an account merge is involved. mergeTargetUserId may be null and is
     * sent as given.
     */
    suspend fun wechatConfirmMerge(
        tempToken: String,
        phone: String,
        smsCode: String,
        mergeTargetUserId: String?,
    ): AuthSessionResponse {
        // persistSession runs inside also, so the session is saved before the response is
        // returned. A failing request stores nothing and throws the mapped exception.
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
        // Same storage path as SMS and merge sign-in: tokens, user id and display name are saved,
        // and the family only when the response carries one.
        persistSession(response)
    }

    /**
     * The new family is not cached here. The next family-scoped call picks it up through
     * resolveFamilyIdForRequest, which fetches and stores the family when none is cached.
     */
    suspend fun createFamily(name: String): CreateFamilyResponse {
        return withAuth { token ->
            api.createFamily(authorization = bearer(token), body = CreateFamilyRequest(name = name))
        }
    }

    /**
     * Like createFamily, this leaves the locally cached family untouched. A previously cached id
     * stays in place until a family-scoped call is denied and withFamily refetches it.
     */
    suspend fun joinFamily(inviteCode: String): JoinFamilyResponse {
        return withAuth { token ->
            api.joinFamily(authorization = bearer(token), body = JoinFamilyRequest(inviteCode = inviteCode))
        }
    }

    /**
     * Only looks the code up. The request body carries the code and nothing is stored locally.
     */
    suspend fun resolveInviteCode(inviteCode: String): InviteCodeResolveResponse {
        return withAuth { token ->
            api.resolveInviteCode(
                authorization = bearer(token),
                body = ResolveInviteCodeRequest(inviteCode = inviteCode),
            )
        }
    }

    companion object {
        /**
         * Tag string for session logs. The log calls below repeat the same literal "FNAuthSession"
         * instead of referring to this constant.
         */
        private const val AUTH_SESSION_TAG = "FNAuthSession"
        /**
         * Default page size for membership listing. Public so callers paging through
         * listMyAlbumMembershipsPage can use the same size.
         */
        const val MY_MEMBERSHIPS_PAGE_LIMIT = 500
    }

    /**
     * A blank or whitespace-only message is sent as null, so an empty text field never reaches the
     * server as a message.
     */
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
        // The server's response is ignored; the call succeeds or throws through withAuth.
        withAuth { token ->
            api.cancelJoinRequest(bearer(token), groupId, requestId)
        }
    }

    /**
     * Returns null instead of throwing for "no family", for errors ApiException classifies as
     * transient network failures, and for a raw IOException. Every other ApiException propagates.
     * resolveFamilyIdForRequest and the access-denied recovery depend on this null meaning
     * "nothing to cache".
     */
    suspend fun fetchMyFamily(): FamilyDto? = try {
        withAuth { token -> api.getMyFamily(bearer(token)) }
    } catch (e: CancellationException) {
        // Cancellation is caught first and rethrown so that a cancelled coroutine is never turned
        // into a null family.
        throw e
    } catch (e: ApiException) {
        // For example, an ApiException whose isNoFamily is true yields null, while a permission or
        // server error is rethrown to the caller.
        if (e.isNoFamily || e.isTransientNetwork) null else throw e
    } catch (e: IOException) {
        // withAuth already converts IOExceptions to a 408 ApiException, so this branch only sees
        // IO errors raised outside that conversion.
        null
    }

    /**
     * The local display name is updated only after the server accepts the change, so a failed
     * request leaves the stored name unchanged.
     */
    suspend fun updateDisplayName(displayName: String): UserDto = withAuth { token ->
        val user = api.updateProfile(bearer(token), UpdateProfileRequest(displayName = displayName))
        // A null display name in the response is stored as an empty string, so the store always
        // receives a non-null value.
        tokenStore.updateDisplayName(user.displayName ?: "")
        user
    }

    /**
     * 上报一次应用打开。
     * 401 抛 HttpException，其余非成功响应抛 ApiException。
     */
    suspend fun reportAppOpen() {
        // The API returns a raw Response here, so success has to be checked by hand instead of
        // relying on Retrofit throwing.
        withAuth {
            val res = api.reportAppOpen(bearer(it), EmptyJsonBody)
            // The 401 is rethrown as an HttpException on purpose: that is the only form withAuth
            // reacts to with a token refresh and one retry.
            if (res.code() == 401) throw HttpException(res)
            // Any other non-2xx status becomes an ApiException, which withAuth passes through
            // unchanged without refreshing.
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
        // The caller supplies the version and device strings. The body text is sent as given and
        // the response is discarded.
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

    // A user without a family gets an empty list instead of an error.
    suspend fun listFamilyAlbums(): List<AlbumDto> = try {
        // The family id comes from withFamily, so a cached id is used when present and otherwise
        // fetched and stored first.
        withFamily { familyId, token ->
            api.listAlbums(bearer(token), familyId).items
        }
    } catch (e: ApiException) {
        // Only the no-family case becomes an empty list; other ApiExceptions, including
        // access-denied after recovery failed, still propagate.
        if (e.isNoFamily) emptyList() else throw e
    }

    /**
     * Not family-scoped: uses plain withAuth and returns only the items of the response.
     */
    suspend fun listMyAlbums(): List<AlbumDto> =
        withAuth { token -> api.listMyAlbums(bearer(token)).items }

    /**
     * Same shape as listMyAlbums but against the shared-albums endpoint.
     */
    suspend fun listSharedAlbums(): List<AlbumDto> =
        withAuth { token -> api.listSharedAlbums(bearer(token)).items }

    /**
     * Same as createMyAlbum except that visibility defaults to "family" instead of "private". A
     * caller that omits visibility gets a family-visible album here and a private one through
     * createMyAlbum.
     */
    suspend fun createAlbum(
        title: String,
        visibility: String = "family",
        type: String = "user",
        initialFingerprintId: String? = null,
        albumId: String? = null,
        personTags: List<PublishPersonTagItemDto>? = null,
    ): AlbumDto = createMyAlbum(
        title = title,
        visibility = visibility,
        type = type,
        initialFingerprintId = initialFingerprintId,
        albumId = albumId,
        personTags = personTags,
    )

    /**
     * All optional fields are passed through unchanged, with null for absent ones. albumId lets
     * the caller choose the album's id up front; initialFingerprintId and personTags seed its
     * content.
     */
    suspend fun createMyAlbum(
        title: String,
        visibility: String = "private",
        type: String = "user",
        initialFingerprintId: String? = null,
        albumId: String? = null,
        personTags: List<PublishPersonTagItemDto>? = null,
    ): AlbumDto =
        withAuth { token ->
            api.createMyAlbum(
                bearer(token),
                CreateAlbumRequest(
                    initialFingerprintId = initialFingerprintId,
                    albumId = albumId,
                    title = title,
                    type = type,
                    visibility = visibility,
                    personTags = personTags,
                ),
            )
        }

    /**
     * A null familyId is handed on as an empty string. The loader is built inside the withAuth
     * block, so a retry after a token refresh builds a fresh loader with the new token.
     */
    suspend fun getAlbumDetail(
        albumId: String,
        familyId: String? = null,
        viaAlbumAccess: Boolean = false,
        photoVisibility: AlbumPhotoListVisibility = AlbumPhotoListVisibility.Visible,
    ): AlbumDetailDto = withAuth { token ->
        // viaAlbumAccess wins even when a familyId is also given. Without one (a null or blank
        // familyId) the album is read through the album gateway; otherwise the family endpoint is
        // tried first (familyThenAlbumAccess).
        AlbumDetailLoader(photoVisibility, viaAlbumAccess, familyId.orEmpty(), this, albumId)(token)
    }

    /**
     * Unlike getAlbumDetail, familyId is handed on nullable rather than turned into an empty
     * string. limit defaults to 60 photos per page.
     */
    suspend fun listAlbumPhotos(
        albumId: String,
        cursor: String? = null,
        limit: Int = 60,
        photoVisibility: AlbumPhotoListVisibility = AlbumPhotoListVisibility.Visible,
        viaAlbumAccess: Boolean = false,
        familyId: String? = null,
    ): AlbumPhotosPageDto = withAuth { token ->
        // Routed like getAlbumDetail, except that a missing familyId falls back to the stored
        // family's. The cursor is passed through unchanged, and null asks for the first page.
        AlbumPhotosLoader(photoVisibility, viaAlbumAccess, familyId, this, albumId, cursor, limit)(token)
    }

    /**
     * Routing and the actual request live in listPresentationGroupMembersFor. This method only
     * supplies the token from withAuth.
     */
    suspend fun listPresentationGroupMembers(
        albumId: String,
        groupId: Long,
        viaAlbumAccess: Boolean = false,
        familyId: String? = null,
    ): List<AlbumPhotoDto> = withAuth { token ->
        listPresentationGroupMembersFor(viaAlbumAccess, familyId, albumId, groupId, token)
    }

    suspend fun patchPresentationGroup(
        albumId: String,
        groupId: Long,
        dissolved: Boolean = true,
        viaAlbumAccess: Boolean = false,
        familyId: String? = null,
    ): PatchPresentationGroupResponse = withAuth { token ->
        // This uses the same routing as listPresentationGroupMembers. dissolved defaults to true,
        // so a call that names only the group dissolves it.
        patchPresentationGroupFor(dissolved, viaAlbumAccess, familyId, albumId, groupId, token)
    }

    // Follows the cursor until the server reports no further page.
    suspend fun listMyAlbumMemberships(
        limit: Int = MY_MEMBERSHIPS_PAGE_LIMIT,
    ): List<AlbumMembershipRowDto> = withAuth { token ->
        val out = ArrayList<AlbumMembershipRowDto>()
        // next starts null, so the first request asks for the first page.
        var next: String? = null
        // The list is created inside the withAuth block. If a 401 occurs mid-way, the retry after
        // the refresh starts again from the first page with an empty list instead of appending
        // duplicates.
        do {
            val page = api.listMyAlbumsMemberships(
                bearer(token),
                next,
                limit,
            )
            // Pages are appended in server order, so the result keeps the order across pages.
            out.addAll(page.items)
            // A blank cursor counts as the end just like null. Cursors "a", then "b", then null
            // give three requests and one combined list.
            next = page.nextCursor?.takeIf { it.isNotBlank() }
        } while (next != null)
        out
    }

    /**
     * Single-page variant: the caller owns the cursor, and the raw response (items and next
     * cursor) is returned without following further pages.
     */
    suspend fun listMyAlbumMembershipsPage(
        cursor: String? = null,
        limit: Int = MY_MEMBERSHIPS_PAGE_LIMIT,
    ): AlbumMembershipsResponse = withAuth { token ->
        api.listMyAlbumsMemberships(
            bearer(token),
            cursor,
            limit,
        )
    }

    /**
     * Adds a message to an existing feedback thread; the response is discarded.
     */
    suspend fun postFeedbackMessage(
        feedbackId: String,
        body: String,
    ) {
        withAuth { token ->
            api.postFeedbackMessage(
                bearer(token),
                feedbackId,
                FeedbackMessageRequest(body = body),
            )
        }
    }

    /**
     * token here is the invite token placed in the request body; the bearer header uses authToken
     * from withAuth. The return type is whatever the API call returns.
     */
    suspend fun acceptAlbumInvite(token: String) =
        withAuth { authToken -> api.acceptAlbumInvite(bearer(authToken), AcceptAlbumInviteRequest(token)) }

    /**
     * Add photos to an album by [AlbumDto.id]. Returns the added count.
     */
    suspend fun addPhotosToAlbum(albumId: String, fingerprintIds: List<String>): Int =
        addPhotosToAlbumResult(albumId, fingerprintIds).added

    /**
     * Wraps the id list in AddAlbumPhotosRequest and hands it to addAlbumPhotos, so both entry
     * points share one request path.
     */
    suspend fun addPhotosToAlbumResult(
        albumId: String,
        fingerprintIds: List<String>
    ): AddAlbumPhotosResponse = addAlbumPhotos(
        albumId,
        AddAlbumPhotosRequest(fingerprintIds = fingerprintIds)
    )

    /**
     * Owner or member path (addAlbumPhotosById); the contribute variants below use a separate
     * endpoint.
     */
    suspend fun addAlbumPhotos(
        albumId: String,
        request: AddAlbumPhotosRequest
    ): AddAlbumPhotosResponse = withAuth { token ->
        api.addAlbumPhotosById(bearer(token), albumId, request)
    }

    /**
     * Contribute-user counterpart of addPhotosToAlbum: only the added count is returned.
     */
    suspend fun contributePhotosToAlbum(albumId: String, fingerprintIds: List<String>): Int =
        contributePhotosToAlbumResult(albumId, fingerprintIds).added

    /**
     * Builds the same AddAlbumPhotosRequest as addPhotosToAlbumResult but sends it through the
     * contribute endpoint.
     */
    suspend fun contributePhotosToAlbumResult(
        albumId: String,
        fingerprintIds: List<String>
    ): AddAlbumPhotosResponse = contributeAlbumPhotos(
        albumId,
        AddAlbumPhotosRequest(fingerprintIds = fingerprintIds)
    )

    /**
     * Returns the full response, so callers needing more than the added count can read it.
     */
    suspend fun contributeAlbumPhotos(
        albumId: String,
        request: AddAlbumPhotosRequest
    ): AddAlbumPhotosResponse = withAuth { token ->
        api.contributeAlbumPhotos(bearer(token), albumId, request)
    }

    /** Delete an album by [AlbumDto.id]. */
    suspend fun deleteAlbum(albumId: String) {
        // The server response is discarded.
        withAuth { token -> api.deleteAlbumById(bearer(token), albumId) }
    }

    /** Remove the given fingerprints' membership from an album. Returns removed count. */
    suspend fun removePhotosFromAlbum(albumId: String, fingerprintIds: List<String>): Int = withAuth { token ->
        api.removeAlbumPhotosById(bearer(token), albumId, AddAlbumPhotosRequest(fingerprintIds)).removed
    }

    /** Contribute-user variant of [removePhotosFromAlbum]. Returns removed count. */
    suspend fun contributeRemovePhotosFromAlbum(albumId: String, fingerprintIds: List<String>): Int = withAuth { token ->
        api.contributeRemoveAlbumPhotos(bearer(token), albumId, AddAlbumPhotosRequest(fingerprintIds)).removed
    }

    /** Set the given member photo as the album cover. */
    suspend fun setAlbumCover(albumId: String, fingerprintId: String): AlbumDto = withAuth { token ->
        api.setAlbumCover(bearer(token), albumId, SetAlbumCoverRequest(fingerprintId))
    }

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
            // generationSnapshot defaults to null, so a purely hand-written text is saved without
            // generation details.
            api.putAlbumDescription(
                bearer(it),
                albumId,
                AlbumDescriptionPutRequest(text = text, generationSnapshot = generationSnapshot)
            )
        }

    /** 成员：删除介绍。 */
    suspend fun deleteAlbumDescription(albumId: String) {
        // The response is discarded; failures surface through withAuth.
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
    ): Set<String> = withAuth(FilterAlbumByPersonsSuspend(personIds, familyId, this, albumId))

    /** 端侧注册推送 token。 */
    suspend fun registerPushToken(deviceId: String, token: String) {
        // The platform is fixed to "android" and the push provider to a constant. The caller
        // supplies only the device id and the provider token.
        withAuth { accessToken ->
            api.registerPushToken(
                bearer(accessToken),
                RegisterPushTokenRequest(
                    deviceId = deviceId,
                    platform = "android",
                    pushProvider = "getui",
                    token = token
                )
            )
        }
    }

    /** 删除本设备在服务端的推送 token 注册；未传入有效 accessToken 时走 withAuth。 */
    suspend fun deletePushToken(deviceId: String, accessToken: String? = null) {
        // The request is built once as a lambda so the same call can run either under withAuth or
        // directly with a given token.
        val send: suspend (String) -> Unit = { token ->
            api.deletePushToken(
                bearer(token),
                DeletePushTokenRequest(deviceId = deviceId, pushProvider = "getui")
            )
        }
        // With a caller-supplied token the call runs outside withAuth: a 401 is neither refreshed
        // nor retried, and HTTP or IO errors are not mapped. A null or blank token falls back to
        // the stored one through withAuth.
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
            // The request carries one fingerprint and the list of album ids to check. The full
            // response is returned to the caller.
            api.checkMyAlbumMembership(
                bearer(it),
                CheckAlbumMembershipRequest(fingerprintId, albumIds)
            )
        }

    /*
     * Suspend calls that read and change people, merge suggestions and print data through
     * the API, each one wrapped in the repository's auth or family helper.
     */
    /**
     * List people.
     */
    suspend fun listPeople(includeCentroid: Boolean = false): List<PersonDto> = withAuth { token ->
        api.listPeople(bearer(token), if (includeCentroid) 1 else null).people
    }

    /**
     * Create a named cluster.
     */
    suspend fun createPerson(
        displayName: String,
        shared: Boolean = false,
        centroidB64: String? = null,
        centroidModel: String? = null,
        exemplarsB64: List<String>? = null,
    ): PersonDto = withAuth { token ->
        api.createPerson(
            bearer(token),
            CreatePersonRequest(
                displayName = displayName,
                centroidB64 = centroidB64,
                centroidModel = centroidModel,
                shared = shared,
                exemplarsB64 = exemplarsB64,
            ),
        )
    }

    /**
     * Rename / re-flag / re-seed a cluster.
     */
    suspend fun updatePerson(
        personId: String,
        displayName: String? = null,
        shared: Boolean? = null,
        centroidB64: String? = null,
        centroidModel: String? = null,
        exemplarsB64: List<String>? = null,
    ): PersonDto = withAuth { token ->
        api.updatePerson(
            bearer(token),
            personId,
            UpdatePersonRequest(
                displayName = displayName,
                centroidB64 = centroidB64,
                centroidModel = centroidModel,
                shared = shared,
                exemplarsB64 = exemplarsB64,
            ),
        )
    }

    /**
     * Map an alias cluster into a canonical one.
     */
    suspend fun mergePerson(aliasPersonId: String, canonicalPersonId: String, similarity: Float? = null) {
        // similarity is optional and sent as null when not known; the response is discarded.
        withAuth { token ->
            api.mergePerson(
                bearer(token),
                MergePersonRequest(
                    aliasPersonId = aliasPersonId,
                    canonicalPersonId = canonicalPersonId,
                    similarity = similarity,
                ),
            )
        }
    }

    /**
     * List merge suggestions.
     */
    suspend fun mergeSuggestions(): List<MergeSuggestionDto> = withAuth { token ->
        api.mergeSuggestions(bearer(token)).suggestions
    }

    /**
     * Dismiss a merge suggestion.
     */
    suspend fun dismissMergeSuggestion(personAId: String, personBId: String) {
        // The pair is sent in the given order as personAId and personBId; the response is
        // discarded.
        withAuth { token ->
            api.dismissMergeSuggestion(
                bearer(token),
                DismissMergeSuggestionRequest(personAId, personBId),
            )
        }
    }

    /**
     * List print intents.
     */
    suspend fun listPrintIntents(): List<PrintIntentDto> = withFamily { familyId, token ->
        api.listPrintIntents(bearer(token), familyId).items
    }

    /**
     * List print orders.
     */
    suspend fun listPrintOrders(): List<PrintOrderDto> = withFamily { familyId, token ->
        api.listOrders(bearer(token), familyId).items
    }

    /**
     * Family-scoped: withFamily supplies the family id, including the one-time retry with a
     * refetched family after a not-a-family-member error.
     */
    suspend fun uploadFingerprintBatch(body: FingerprintBatchRequest): FingerprintBatchResponse =
        withFamily { familyId, token -> api.uploadFingerprintBatch(bearer(token), familyId, body) }

    /**
     * Album-scoped contribute path: no family id is needed, so plain withAuth is used.
     */
    suspend fun contributeFingerprintBatch(
        albumId: String,
        body: FingerprintBatchRequest,
    ): FingerprintBatchResponse =
        withAuth { token -> api.contributeFingerprintBatch(bearer(token), albumId, body) }

    /**
     * Sends the fingerprint metadata for one id; the server's upsert result is returned as is.
     */
    suspend fun upsertFingerprintMetadata(
        fingerprintId: String,
        fingerprint: ShareUploadFingerprintDto,
    ): FingerprintMetadataUpsertResponse =
        withAuth { token -> api.upsertFingerprintMetadata(bearer(token), fingerprintId, fingerprint) }

    /**
     * Upload to the album's contribute paths for this fingerprint. The upload client's return
     * value is discarded here, unlike uploadEncryptedShareImage.
     */
    suspend fun contributeEncryptedShareImage(
        albumId: String,
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
        fingerprint: ShareUploadFingerprintDto? = null,
    ) {
        // A 401 from either upload step restarts the whole upload with the refreshed token,
        // because the complete block is retried.
        withAuth { token ->
            blobUploadClient.uploadEncryptedBlob(
                initPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-image/upload-init",
                completePath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-image/upload-complete",
                encryptedPackage = encryptedPackage,
                token = token,
                fingerprint = fingerprint,
            )
        }
    }

    /**
     * Uses only the init path to ask whether the server already has the image, without uploading
     * the package.
     */
    suspend fun probeContributeShareUploadAlreadyPresent(
        albumId: String,
        fingerprintId: String,
    ): Boolean = withAuth { token ->
        blobUploadClient.probeShareUploadAlreadyPresent(
            initPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-image/upload-init",
            token = token,
        )
    }

    /**
     * Returns the upload client's nullable result for the caller's own image path.
     */
    suspend fun uploadEncryptedShareImage(
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
        fingerprint: ShareUploadFingerprintDto? = null,
    ): String? = withAuth { token ->
        blobUploadClient.uploadEncryptedBlob(
            initPath = "me/fingerprints/$fingerprintId/share-image/upload-init",
            completePath = "me/fingerprints/$fingerprintId/share-image/upload-complete",
            encryptedPackage = encryptedPackage,
            token = token,
            fingerprint = fingerprint,
        )
    }

    /**
     * Unlike the contribute probes, this one reads shouldSkipPut from the full init response that
     * probeFamilyShareUploadInit returns.
     */
    suspend fun probeFamilyShareUploadAlreadyPresent(
        fingerprintId: String,
    ): Boolean = probeFamilyShareUploadInit(fingerprintId).shouldSkipPut

    /**
     * Exposes the whole init response, for callers that need more than the yes/no answer.
     */
    suspend fun probeFamilyShareUploadInit(
        fingerprintId: String,
    ): BlobUploadInitResponse = withAuth { token ->
        blobUploadClient.probeShareUploadInit(
            initPath = "me/fingerprints/$fingerprintId/share-image/upload-init",
            token = token,
        )
    }

    /**
     * Same as the image upload, plus durationMs, which is passed to the upload client for videos.
     */
    suspend fun uploadEncryptedShareVideo(
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
        durationMs: Long,
    ): String? = withAuth { accessToken ->
        blobUploadClient.uploadEncryptedBlob(
            initPath = "me/fingerprints/$fingerprintId/share-video/upload-init",
            completePath = "me/fingerprints/$fingerprintId/share-video/upload-complete",
            encryptedPackage = encryptedPackage,
            token = accessToken,
            durationMs = durationMs,
        )
    }

    /**
     * Album contribute counterpart of uploadEncryptedShareVideo; its result is discarded.
     */
    suspend fun contributeEncryptedShareVideo(
        albumId: String,
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
        durationMs: Long,
    ) {
        // The token parameter is named accessToken here but is the same withAuth token used by the
        // image methods.
        withAuth { accessToken ->
            blobUploadClient.uploadEncryptedBlob(
                initPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-video/upload-init",
                completePath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-video/upload-complete",
                encryptedPackage = encryptedPackage,
                token = accessToken,
                durationMs = durationMs,
            )
        }
    }

    /** Returns true when the server already has a share video for this fingerprint. */
    suspend fun probeFamilyShareVideoAlreadyPresent(fingerprintId: String): Boolean = withAuth { token ->
        blobUploadClient.probeShareUploadAlreadyPresent(
            initPath = "me/fingerprints/$fingerprintId/share-video/upload-init",
            token = token,
        )
    }

    /**
     * Probes the contribute video init path for this album and fingerprint without uploading.
     */
    suspend fun probeContributeShareVideoAlreadyPresent(albumId: String, fingerprintId: String): Boolean =
        withAuth { token ->
            blobUploadClient.probeShareUploadAlreadyPresent(
                initPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-video/upload-init",
                token = token,
            )
        }

    /**
     * Uploads the encrypted live motion clip for this fingerprint and returns the upload client's result.
     */
    suspend fun uploadEncryptedLiveMotion(
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
    ): String? = withAuth { accessToken ->
        blobUploadClient.uploadEncryptedBlob(
            initPath = "me/fingerprints/$fingerprintId/live-motion/upload-init",
            completePath = "me/fingerprints/$fingerprintId/live-motion/upload-complete",
            encryptedPackage = encryptedPackage,
            token = accessToken,
        )
    }

    /**
     * Album contribute counterpart of uploadEncryptedLiveMotion; no duration is sent and the
     * result is discarded.
     */
    suspend fun contributeEncryptedLiveMotion(
        albumId: String,
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
    ) {
        // The init and complete paths differ from the family variant only by the album contribute
        // prefix.
        withAuth { accessToken ->
            blobUploadClient.uploadEncryptedBlob(
                initPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/live-motion/upload-init",
                completePath = "albums/$albumId/contribute/fingerprints/$fingerprintId/live-motion/upload-complete",
                encryptedPackage = encryptedPackage,
                token = accessToken,
            )
        }
    }

    /** Returns true when the server already has Live Motion for this fingerprint. */
    suspend fun probeFamilyLiveMotionAlreadyPresent(fingerprintId: String): Boolean = withAuth { token ->
        blobUploadClient.probeShareUploadAlreadyPresent(
            initPath = "me/fingerprints/$fingerprintId/live-motion/upload-init",
            token = token,
        )
    }

    /**
     * Probes the contribute live-motion init path without uploading.
     */
    suspend fun probeContributeLiveMotionAlreadyPresent(albumId: String, fingerprintId: String): Boolean =
        withAuth { token ->
            blobUploadClient.probeShareUploadAlreadyPresent(
                initPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/live-motion/upload-init",
                token = token,
            )
        }

    /**
     * Original-request upload: the paths come from OriginalUploadApiPaths and are keyed by request
     * and photo, not by fingerprint.
     */
    suspend fun uploadOriginalLiveMotion(requestId: String, photoId: String, encryptedPackage: EncryptedBlobPackage) {
        // Arguments are passed by position in the order init path, complete path, package, token;
        // a reorder of uploadEncryptedBlob's parameters must be reflected here.
        withAuth { token ->
            blobUploadClient.uploadEncryptedBlob(
                OriginalUploadApiPaths.liveMotionUploadInit(requestId, photoId),
                OriginalUploadApiPaths.liveMotionUploadComplete(requestId, photoId),
                encryptedPackage,
                token,
            )
        }
    }
    /**
     * Sends the caller's mutation batch unchanged and returns the server's response.
     */
    suspend fun applySceneMutations(body: ApplySceneMutationsRequest): ApplySceneMutationsResponse = withAuth { token ->
        api.applySceneMutations(bearer(token), body)
    }
    /**
     * Wraps the tag list in PublishPersonTagsRequest for the given album.
     */
    suspend fun publishAlbumPersonTags(albumId: String, tags: List<PublishPersonTagItemDto>): PublishPersonTagsResponse = withAuth { token ->
        api.publishAlbumPersonTags(bearer(token), albumId, PublishPersonTagsRequest(tags))
    }
    /**
     * Returns the family id that withFamily resolves. If an id is cached, no request is made;
     * otherwise the family is fetched and cached, and a user without a family gets
     * ApiException(400, "No family").
     */
    suspend fun requireFamilyId(): String = withFamily { f, _ -> f }
    /**
     * The image is always sent as the raw body labelled image/jpeg, whatever jpegData actually
     * holds.
     */
    suspend fun createRestorationToolJob(jpegData: ByteArray, tool: String, scanId: String, idempotencyKey: String, parentJobId: String? = null, forceColorize: Boolean = false, preserveWarmth: Boolean = true, faceMode: String = "natural", upscaleFactor: Int = 2, filename: String): RestorationJobDto =
        withFamily(CreateRestorationToolJobSuspend(jpegData, this, scanId, idempotencyKey, parentJobId, tool, forceColorize, filename, preserveWarmth, faceMode, upscaleFactor))
    /**
     * A 401 is rethrown raw so withAuth can refresh and retry. Other HTTP errors are mapped here,
     * before withFamily checks the mapped error for the not-a-family-member case.
     */
    suspend fun getRestorationJob(jobId: String): RestorationJobDto = withFamily { f,t ->
        try { api.getRestorationJob(bearer(t), f, jobId) } catch (e: HttpException) { throw if (e.code() == HttpURLConnection.HTTP_UNAUTHORIZED) e else mapHttpException(e) }
    }
    /**
     * Same error handling as getRestorationJob; the updated job is returned.
     */
    suspend fun cancelRestorationJob(jobId: String): RestorationJobDto = withFamily { f,t ->
        try { api.cancelRestorationJob(bearer(t), f, jobId) } catch (e: HttpException) { throw if (e.code() == HttpURLConnection.HTTP_UNAUTHORIZED) e else mapHttpException(e) }
    }
    /**
     * Uses withAuth rather than withFamily because the artifact is addressed by path alone.
     */
    suspend fun downloadRestorationArtifact(relativePath: String): ByteArray = withAuth { t ->
        val url = resolveArtifactUrl(relativePath)
        // use closes the response body after reading all bytes. Only the 401 case is left raw, for
        // the refresh path in withAuth.
        try { api.downloadAuthorized(url, bearer(t)).use { it.bytes() } } catch (e: HttpException) { throw if (e.code() == HttpURLConnection.HTTP_UNAUTHORIZED) e else mapHttpException(e) }
    }
    /**
     * Reports whether a usable session is believed to exist. A stored access token counts as a
     * session without being checked against the server.
     */
    suspend fun restoreSession(): Boolean {
        val access = tokenStore.getAccessToken()
        val refresh = tokenStore.getRefreshToken()
        // With neither token stored there is nothing to restore, and no network call is made.
        if (access.isNullOrBlank() && refresh.isNullOrBlank()) return false
        if (!access.isNullOrBlank()) return true
        // Only a refresh token is stored: try to obtain a new access token.
        if (refreshTokensInternal()) return true
        // A failed refresh still counts as a session if the refresh token was kept. This happens
        // when the failure was not a definitive rejection, for example a network error, so that
        // refreshTokensInternal kept the session.
        return !tokenStore.getRefreshToken().isNullOrBlank()
    }

    // Group listing, creation, membership, join requests and invite codes, each sent through
    // the API with the caller's auth token.
    suspend fun listMyGroups(): List<GroupSummaryDto> =
        withAuth { token -> api.listMyGroups(bearer(token)).groups }

    /**
     * Returns only the members list from the response.
     */
    suspend fun listGroupMembers(groupId: String): List<GroupMemberDto> =
        withAuth { token -> api.listGroupMembers(bearer(token), groupId).members }

    /**
     * Returns only the pending join requests list for the group.
     */
    suspend fun listJoinRequests(groupId: String): List<FamilyJoinRequestDto> =
        withAuth { token -> api.listJoinRequests(bearer(token), groupId).joinRequests }

    /**
     * The explicit Unit return type makes the lambda discard the API's response.
     */
    suspend fun approveJoinRequest(groupId: String, requestId: String): Unit =
        withAuth { token -> api.approveJoinRequest(bearer(token), groupId, requestId) }

    /**
     * Same shape as approveJoinRequest; the response is discarded.
     */
    suspend fun rejectJoinRequest(groupId: String, requestId: String): Unit =
        withAuth { token -> api.rejectJoinRequest(bearer(token), groupId, requestId) }

    /**
     * Leaving does not touch the locally cached family; that is corrected when a later
     * family-scoped call is denied.
     */
    suspend fun leaveGroup(groupId: String): Unit =
        withAuth { token -> api.leaveGroup(bearer(token), groupId) }

    /**
     * Removes another member by user id; the response is discarded.
     */
    suspend fun removeGroupMember(groupId: String, userId: String): Unit =
        withAuth { token -> api.removeGroupMember(bearer(token), groupId, userId) }

    /**
     * Returns the updated group summary, which carries the new code.
     */
    suspend fun resetGroupInviteCode(groupId: String): GroupSummaryDto =
        withAuth { token -> api.resetGroupInviteCode(bearer(token), groupId) }

    suspend fun createCustomGroup(name: String): GroupSummaryDto =
        withAuth { token -> api.createCustomGroup(bearer(token), CreateCustomGroupRequest(name)) }

    /**
     * Only name is set, so the request's other fields keep their defaults.
     */
    suspend fun updateGroupName(groupId: String, name: String): GroupSummaryDto =
        withAuth { token -> api.updateGroup(bearer(token), groupId, UpdateGroupRequest(name)) }

    /**
     * Shares the updateGroup endpoint; only requireApproval is set in the request.
     */
    suspend fun updateGroupRequireApproval(groupId: String, enabled: Boolean): GroupSummaryDto =
        withAuth { token ->
            api.updateGroup(bearer(token), groupId, UpdateGroupRequest(requireApproval = enabled))
        }

    /**
     * Both controls are nullable and are sent as given, so passing only expiresInDays leaves
     * enabled as null in the request.
     */
    suspend fun updateGroupInviteControls(
        groupId: String,
        enabled: Boolean? = null,
        expiresInDays: Int? = null
    ): GroupSummaryDto =
        withAuth { token ->
            api.updateGroup(
                bearer(token),
                groupId,
                UpdateGroupRequest(
                    inviteCodeEnabled = enabled,
                    inviteCodeExpiresInDays = expiresInDays
                )
            )
        }

    /**
     * The explicit Unit type argument makes the lambda's last expression, the API result, be
     * discarded, so the method returns Unit.
     */
    suspend fun updateMemberRole(groupId: String, userId: String, role: String) =
        withAuth<Unit> {
            api.updateMemberRole(bearer(it), groupId, userId, UpdateMemberRoleRequest(role = role))
        }

    suspend fun transferOwnership(groupId: String, newOwnerId: String): GroupSummaryDto =
        withAuth {
            api.transferOwnership(bearer(it), groupId, TransferOwnershipRequest(newOwnerId))
        }

    /**
     * Same Unit coercion as updateMemberRole.
     */
    suspend fun dissolveGroup(groupId: String) = withAuth<Unit> { api.dissolveGroup(bearer(it), groupId) }

    suspend fun listAddresses(): List<ShippingAddressDto> =
        withAuth { api.listAddresses(bearer(it)).items }

    suspend fun createAddress(body: ShippingAddressRequest): ShippingAddressDto =
        withAuth { api.createAddress(bearer(it), body) }

    suspend fun updateAddress(addressId: String, body: ShippingAddressRequest): ShippingAddressDto =
        withAuth { api.updateAddress(bearer(it), addressId, body) }

    /**
     * Unit coercion: the API's result is discarded.
     */
    suspend fun deleteAddress(addressId: String) = withAuth<Unit> { api.deleteAddress(bearer(it), addressId) }

    /**
     * Returns the address as the server reports it after the change.
     */
    suspend fun setDefaultAddress(addressId: String): ShippingAddressDto =
        withAuth { api.setDefaultAddress(bearer(it), addressId) }

    // ── 凭据与绑定 ─────────────────────────────────────
    suspend fun listCredentials() = withAuth { api.listCredentials(bearer(it)) }
    /**
     * The return types of these credential calls are inferred from the API methods they wrap.
     */
    suspend fun unbindCredential(provider: String) = withAuth { api.unbindCredential(bearer(it), provider) }
    /**
     * Sends the SMS for binding a phone to the signed-in account; the result type is taken from
     * the API.
     */
    suspend fun bindPhoneSend(phone: String) = withAuth { api.bindPhoneSend(bearer(it), BindPhoneSendRequest(phone)) }
    // 409 的错误体仍是 BindPhoneVerifyResponse，按正常结果解码返回。
    suspend fun bindPhoneVerify(phone: String, smsCode: String): BindPhoneVerifyResponse =
        withAuth {
            // The try sits inside the withAuth block, so a 401 rethrown from here still triggers a
            // token refresh and one retry of this whole block.
            try {
                api.bindPhoneVerify(bearer(it), BindPhoneVerifyRequest(phone, smsCode))
            } catch (e: HttpException) {
                // Only 409 becomes a result; 401 is rethrown as is for withAuth, and every
                // other status is rethrown through mapHttpException.
                when (e.code()) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> throw e
                    409 -> {
                        // The error body is read once and decoded as the normal response type. A
                        // decode failure propagates as a serialization error instead of an
                        // ApiException.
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
            // Like bindPhoneVerify, the try sits inside withAuth so that rethrown errors still get
            // its handling.
            try {
                api.rebindPhoneSendNew(bearer(it), BindPhoneSendRequest(phone))
            } catch (e: HttpException) {
                // A 429 body that decodes as SmsSendResponse is returned as a result. If it does
                // not decode, the same raw text is turned into an ApiException with status 429.
                if (e.code() == 429) {
                    val raw = e.response()?.errorBody()?.string().orEmpty()
                    runCatching { Json.decodeFromString(SmsSendResponse.serializer(), raw) }
                        .getOrElse { throw apiExceptionFromHttpBody(429, raw) }
                } else {
                    // Every other status, 401 included, is rethrown raw: withAuth refreshes on 401
                    // and maps the rest.
                    throw e
                }
            }
        }
    /**
     * The return type is inferred from the API call.
     */
    suspend fun rebindPhoneConfirm(newPhone: String, newCode: String) =
        withAuth { api.rebindPhoneConfirm(bearer(it), RebindPhoneConfirmRequest(newPhone, newCode)) }
    /**
     * action is sent as given; the mergeToken is the caller's.
     */
    suspend fun confirmCredentialMerge(mergeToken: String, action: String) = withAuth { api.confirmCredentialMerge(bearer(it), ConfirmCredentialMergeRequest(mergeToken, action)) }
    /**
     * code is the authorization code from the WeChat client, wrapped in a request body.
     */
    suspend fun bindWeChatCredential(code: String) = withAuth { api.bindWeChatCredential(bearer(it), BindWeChatCredentialRequest(code)) }

    // Calls to the SysaTra API for Apple sign-in binding, export jobs, account deletion
    // and original requests, each run through withAuth with the bearer token.
    suspend fun bindAppleCredential(
        identityToken: String,
        appleUserId: String,
        authorizationCode: String,
        email: String?
    ) {
        // The Apple user id and authorization code are passed by position in a different order
        // from this method's parameters, so changes to BindAppleCredentialRequest's constructor
        // must keep that order. The response is discarded.
        withAuth<Unit> { token ->
            api.bindAppleCredential(bearer(token), BindAppleCredentialRequest(identityToken, authorizationCode, appleUserId, email))
        }
    }

    /**
     * Starts an export job; the caller polls fetchExportJob with the returned job's id.
     */
    suspend fun createExportJob(): ExportJobCreateResponse = withAuth { token ->
        api.createExportJob(bearer(token))
    }

    /**
     * One status poll for the given job.
     */
    suspend fun fetchExportJob(jobId: String): ExportJobStatusResponse = withAuth { token ->
        api.fetchExportJob(bearer(token), jobId)
    }

    suspend fun fetchDeletionStatus(): AccountDeletionStatusDto = withAuth { token ->
        api.fetchDeletionStatus(bearer(token))
    }

    /**
     * confirmation and mode are sent as given.
     */
    suspend fun requestAccountDeletion(confirmation: String, mode: String): AccountDeletionRequestResponse = withAuth { token ->
        api.requestAccountDeletion(bearer(token), AccountDeletionRequestBody(confirmation, mode))
    }

    /**
     * Cancels a pending deletion; the response is discarded.
     */
    suspend fun cancelAccountDeletion() {
        withAuth { token -> api.cancelAccountDeletion(bearer(token)) }
    }

    /**
     * The caller builds the full request body.
     */
    suspend fun createOriginalRequest(body: CreateOriginalRequestBody): OriginalRequestDto = withAuth { token ->
        api.createOriginalRequest(bearer(token), body)
    }

    /**
     * status and cursor are optional and sent as null when absent; role is required.
     */
    suspend fun listOriginalRequests(role: String, status: String? = null, cursor: String? = null): OriginalRequestListResponse = withAuth { token ->
        api.listOriginalRequests(bearer(token), role, status, cursor)
    }

    /**
     * The response to a request is passed through unchanged.
     */
    suspend fun respondOriginalRequest(requestId: String, body: RespondOriginalRequestBody): OriginalRequestDto = withAuth { token ->
        api.respondOriginalRequest(bearer(token), requestId, body)
    }

    suspend fun cancelOriginalRequest(requestId: String): OriginalRequestDto = withAuth { token ->
        api.cancelOriginalRequest(bearer(token), requestId)
    }

    /**
     * Reads the family's consent setting for originals.
     */
    suspend fun getFamilyOriginalConsent(): FamilyOriginalConsentDto =
        withAuth { api.getFamilyOriginalConsent(bearer(it)) }

    /**
     * Sends the new setting and returns the stored state.
     */
    suspend fun setFamilyOriginalConsent(enabled: Boolean): FamilyOriginalConsentDto =
        withAuth { api.setFamilyOriginalConsent(bearer(it), SetFamilyOriginalConsentBody(enabled)) }


    /**
     * All four search inputs are nullable and forwarded unchanged, so the caller decides whether
     * to search by location, by text, or by both.
     */
    suspend fun searchPOIs(lat: Double?, lng: Double?, query: String?, radius: Int?): POISearchResponse =
        withAuth {
            api.searchPOIs(bearer(it), lat, lng, query, radius)
        }

    /**
     * Text-only catalog search, no location inputs.
     */
    suspend fun searchCatalogPOIs(query: String): POISearchResponse =
        withAuth { api.searchCatalogPOIs(bearer(it), query) }

    /**
     * No query: returns the hotel history catalog as a whole.
     */
    suspend fun hotelHistoryCatalog(): HotelHistorySearchResponse =
        withAuth { api.hotelHistoryCatalog(bearer(it)) }

    suspend fun searchHotelHistory(query: String): HotelHistorySearchResponse =
        withAuth { api.searchHotelHistory(bearer(it), query) }

    /**
     * The default cursor is passed as given to request the first page.
     */
    suspend fun listHotelStays(cursor: String = ""): HotelStayListResponse =
        withAuth { api.listHotelStays(bearer(it), cursor) }

    /**
     * The account check runs inside withAuth, so it is repeated if the call is retried after a
     * token refresh.
     */
    suspend fun saveHotelStay(body: HotelStayWriteRequest, editing: Boolean): HotelStayRecord =
        withAuth {
            // Abort when the signed-in account no longer matches the one the request was built for.
            if (tokenStore.getUserId() != body.userId) {
                // A CancellationException is used so that withAuth rethrows it unchanged instead
                // of mapping it, and coroutine code treats it as cancellation rather than failure.
                throw CancellationException("Account changed")
            }
            // Editing targets body.id with the same body; otherwise a new stay is created.
            if (editing) api.editHotelStay(bearer(it), body.id, body)
            else api.createHotelStay(bearer(it), body)
        }

    /**
     * The user id travels with the delete request as well as the stay id.
     */
    suspend fun deleteHotelStay(id: String, userId: String): WishlistOkResponse =
        withAuth { api.deleteHotelStay(bearer(it), id, userId) }

    // Wishlists
    suspend fun listMyWishlists(): WishlistListResponse =
        withAuth { api.listMyWishlists(bearer(it)) }

    /**
     * Creates a wishlist from the caller's write request and returns its summary.
     */
    suspend fun createWishlist(body: WishlistWriteRequest): WishlistSummaryDto =
        withAuth { api.createWishlist(bearer(it), body) }

    /**
     * Full detail of one of the caller's own wishlists.
     */
    suspend fun getMyWishlist(wishlistId: String): WishlistDetailDto =
        withAuth { api.getMyWishlist(bearer(it), wishlistId) }

    /**
     * Uses the same write request shape as createWishlist.
     */
    suspend fun updateWishlist(wishlistId: String, body: WishlistWriteRequest): WishlistSummaryDto =
        withAuth { api.updateWishlist(bearer(it), wishlistId, body) }

    // The API expects 1 to detach followers and no value otherwise.
    suspend fun deleteWishlist(wishlistId: String, detachFollowers: Boolean = false): WishlistOkResponse =
        withAuth {
            // false becomes null.
            api.deleteWishlist(bearer(it), wishlistId, if (detachFollowers) 1 else null)
        }

    /**
     * Adds one place and returns the stored place.
     */
    suspend fun addWishlistPlace(wishlistId: String, body: WishlistPlaceWriteRequest): WishlistPlaceDto =
        withAuth { api.addWishlistPlace(bearer(it), wishlistId, body) }

    /**
     * Removes one place by id.
     */
    suspend fun deleteWishlistPlace(wishlistId: String, placeId: String): WishlistOkResponse =
        withAuth { api.deleteWishlistPlace(bearer(it), wishlistId, placeId) }

    // An empty etag map is sent as null.
    suspend fun wishlistPlacesBatch(
        ids: List<String>,
        knownEtags: Map<String, String> = emptyMap()
    ): WishlistPlacesBatchResponse =
        withAuth {
            // For example, ids with no known etags send the ids and a null map.
            api.wishlistPlacesBatch(
                bearer(it),
                WishlistPlacesBatchRequest(
                    ids,
                    knownEtags.takeIf { map -> map.isNotEmpty() }
                )
            )
        }

    /**
     * Offset paging with a default of 50 reviews from offset 0.
     */
    suspend fun listMyPoiReviews(limit: Int = 50, offset: Int = 0): MyPoiReviewListResponse =
        withAuth { api.listMyPoiReviews(bearer(it), limit, offset) }

    /**
     * Lists the caller's cities.
     */
    suspend fun myCities(): MyCityListResponse =
        withAuth { token -> api.myCities(bearer(token)) }

    /**
     * "all" and blank categories are both sent as null, so for example category "all" and category
     * null give the same request. A blank bbox is sent as null too.
     */
    suspend fun myCityDetail(
        cityId: String,
        category: String? = null,
        bbox: String? = null,
        limit: Int = 40
    ): MyCityDetailDto =
        withAuth { token ->
            api.myCityDetail(
                authorization = bearer(token),
                cityId = cityId,
                category = category?.takeIf { it.isNotBlank() && it != "all" },
                bbox = bbox?.takeIf { it.isNotBlank() },
                limit = limit
            )
        }

    /**
     * A blank cursor is sent as null, which is the same request as the first page. category uses
     * the same "all" and blank rule as myCityDetail.
     */
    suspend fun myCityPlaces(
        cityId: String,
        group: String,
        cursor: String? = null,
        category: String? = null,
        limit: Int = 50
    ): MyCityPlacesResponse =
        withAuth { token ->
            api.myCityPlaces(
                authorization = bearer(token),
                cityId = cityId,
                group = group,
                cursor = cursor?.takeIf { it.isNotBlank() },
                category = category?.takeIf { it.isNotBlank() && it != "all" },
                limit = limit
            )
        }

    /**
     * poiId goes in the request body here, while unsaveMyCityPlace passes it as a separate
     * argument.
     */
    suspend fun saveMyCityPlace(cityId: String, poiId: String): MyCitySaveResponse =
        withAuth { token ->
            api.saveMyCityPlace(
                authorization = bearer(token),
                cityId = cityId,
                body = MyCitySaveRequest(poiId)
            )
        }

    /**
     * Reverse of saveMyCityPlace for the same city and POI.
     */
    suspend fun unsaveMyCityPlace(cityId: String, poiId: String): MyCitySaveResponse =
        withAuth { token ->
            api.unsaveMyCityPlace(
                authorization = bearer(token),
                cityId = cityId,
                poiId = poiId
            )
        }

    /**
     * The accuracy value is sent as given; the caller supplies it together with the coordinates.
     */
    suspend fun unlockMyCityByLocation(
        latitude: Double,
        longitude: Double,
        accuracy: Double
    ): MyCityLocationUnlockResponse =
        withAuth { token ->
            api.unlockMyCityByLocation(
                authorization = bearer(token),
                body = MyCityLocationUnlockRequest(latitude, longitude, accuracy)
            )
        }

    /**
     * cityId is optional and sent as null when absent.
     */
    suspend fun myCityGuessLink(cityId: String? = null): MyCityGuessLinkResponse =
        withAuth { token -> api.myCityGuessLink(bearer(token), cityId) }

    /**
     * An empty JSON object is sent as the body.
     */
    suspend fun checkInMyCityPlace(poiId: String): MyCityVisitResponse =
        withAuth { token -> api.checkInMyCityPlace(bearer(token), poiId, EmptyJsonBody) }

    // Wishlist calls: discovery, following, reporting, copying and place check-ins,
    // each run with the signed-in token.
    suspend fun discoverWishlists(
        query: String? = null,
        category: String? = null,
        limit: Int,
        offset: Int,
    ): WishlistListResponse =
        withAuth { token ->
            api.discoverWishlists(
                authorization = bearer(token),
                query = query?.trim()?.takeIf { it.isNotEmpty() },
                category = category?.takeIf { it.isNotEmpty() },
                limit = limit,
                offset = offset,
            )
        }

    /**
     * Lists wishlists the caller follows.
     */
    suspend fun listFollowedWishlists(): WishlistListResponse =
        withAuth { token -> api.listFollowedWishlists(bearer(token)) }

    /**
     * countView is sent as 1 or 0, not 1 or null like the other boolean flags in this class.
     */
    suspend fun getPublicWishlist(wishlistId: String, countView: Boolean): WishlistDetailDto =
        withAuth { token -> api.getPublicWishlist(bearer(token), wishlistId, if (countView) 1 else 0) }

    /**
     * Empty JSON body; following state comes back in the response.
     */
    suspend fun followWishlist(wishlistId: String): WishlistFollowResponse =
        withAuth { token -> api.followWishlist(bearer(token), wishlistId, EmptyJsonBody) }

    /**
     * Mirrors followWishlist against the unfollow endpoint.
     */
    suspend fun unfollowWishlist(wishlistId: String): WishlistFollowResponse =
        withAuth { token -> api.unfollowWishlist(bearer(token), wishlistId, EmptyJsonBody) }

    /**
     * The reason is wrapped in WishlistReportRequest; the response is discarded.
     */
    suspend fun reportWishlist(wishlistId: String, reason: String) {
        withAuth { token ->
            api.reportWishlist(bearer(token), wishlistId, WishlistReportRequest(reason))
        }
    }

    /**
     * Returns the summary of the new copy.
     */
    suspend fun copyWishlist(wishlistId: String): WishlistSummaryDto =
        withAuth { token -> api.copyWishlist(bearer(token), wishlistId, EmptyJsonBody) }

    /**
     * A default WishlistVisitRequest is sent, so no visit details come from the caller.
     */
    suspend fun checkInWishlistPlace(wishlistId: String, placeId: String): WishlistVisitResponse =
        withAuth { token ->
            api.checkInWishlistPlace(
                bearer(token),
                wishlistId,
                placeId,
                WishlistVisitRequest(),
            )
        }

    /**
     * Undoes checkInWishlistPlace for the same wishlist and place.
     */
    suspend fun uncheckWishlistPlace(wishlistId: String, placeId: String): WishlistOkResponse =
        withAuth { token -> api.uncheckWishlistPlace(bearer(token), wishlistId, placeId) }

    // Wishlist operations: cover listing, replacement and upload, place blurbs and ordering,
    // visibility, and route lookups. Each one runs an API call under the current auth token.
    suspend fun listWishlistCovers(wishlistId: String): WishlistCoverListResponse =
        withAuth { api.listWishlistCovers(bearer(it), wishlistId) }

    /**
     * ids is the full cover order, wrapped in WishlistCoverOrderRequest.
     */
    suspend fun replaceWishlistCovers(wishlistId: String, ids: List<String>): WishlistCoverListResponse =
        withAuth {
            api.replaceWishlistCovers(
                bearer(it),
                wishlistId,
                WishlistCoverOrderRequest(ids),
            )
        }

    /**
     * Three steps run in order: init with the byte size, upload the bytes, then complete with the
     * key the init step returned. A 401 at any step restarts the whole sequence with a fresh init,
     * because the whole block is retried.
     */
    suspend fun uploadWishlistCover(wishlistId: String, jpeg: ByteArray, clientAssetId: String?): WishlistCoverDto =
        withAuth { token ->
            val upload = api.initWishlistCoverUpload(
                authorization = bearer(token),
                wishlistId = wishlistId,
                body = WishlistCoverUploadInitRequest(jpeg.size),
            )
            // The byte upload runs on the IO dispatcher so the blocking transfer stays off the
            // caller's thread.
            withContext(Dispatchers.IO) { putWishlistCover(jpeg, upload) }
            // The completion must name the init step's key, tying the uploaded bytes to this
            // wishlist. clientAssetId may be null.
            api.completeWishlistCoverUpload(
                authorization = bearer(token),
                wishlistId = wishlistId,
                body = WishlistCoverUploadCompleteRequest(ossKey = upload.ossKey, clientAssetId = clientAssetId),
            )
        }

    /**
     * A null blurb is sent as null in the request.
     */
    suspend fun updateWishlistPlaceBlurb(wishlistId: String, placeId: String, blurb: String?): WishlistPlaceDto =
        withAuth { api.updateWishlistPlaceBlurb(bearer(it), wishlistId, placeId, WishlistBlurbRequest(blurb)) }

    // The server's acknowledgement body is discarded.
    suspend fun reorderWishlistPlaces(wishlistId: String, placeIds: List<String>) {
        withAuth { api.reorderWishlistPlaces(bearer(it), wishlistId, WishlistReorderRequest(placeIds)) }
    }

    /**
     * Sends the public flag and returns the updated summary.
     */
    suspend fun setWishlistVisibility(wishlistId: String, isPublic: Boolean): WishlistSummaryDto =
        withAuth { api.setWishlistVisibility(bearer(it), wishlistId, WishlistVisibilityRequest(isPublic)) }

    /**
     * Route of one of the caller's own wishlists.
     */
    suspend fun getMyWishlistRoute(wishlistId: String): WishlistRouteDto =
        withAuth { api.getMyWishlistRoute(bearer(it), wishlistId) }

    /**
     * Route of a public wishlist.
     */
    suspend fun getPublicWishlistRoute(wishlistId: String): WishlistRouteDto =
        withAuth { api.getPublicWishlistRoute(bearer(it), wishlistId) }

    /**
     * Computes a route from ad hoc points without a stored wishlist.
     */
    suspend fun previewWishlistRoute(points: List<WishlistRoutePointDto>): WishlistRouteDto = withAuth {
        api.previewWishlistRoute(bearer(it), WishlistRoutePreviewRequest(points = points))
    }

    /**
     * The signal type is fixed to "add_unlisted"; only the city name and optional country code
     * come from the caller.
     */
    suspend fun recordWishlistCitySignal(
        cityName: String,
        countryCode: String? = null
    ) {
        withAuth {
            api.recordWishlistCitySignal(
                bearer(it),
                WishlistCitySignalRequest("add_unlisted", cityName = cityName, countryCode = countryCode)
            )
        }
    }

    /**
     * The anchors are wrapped in WishlistPlaceSuggestionsRequest and sent in one request.
     */
    suspend fun wishlistPlaceSuggestions(
        anchors: List<WishlistPlaceSuggestionsAnchor>
    ): WishlistPlaceSuggestionsResponse = withAuth {
        api.wishlistPlaceSuggestions(
            bearer(it),
            WishlistPlaceSuggestionsRequest(anchors = anchors)
        )
    }

    /**
     * The caller's draft request is sent unchanged.
     */
    suspend fun generateWishlistAiDraft(body: WishlistAiDraftRequest): WishlistAiDraftResponse = withAuth {
        api.generateWishlistAiDraft(bearer(it), body)
    }

    /**
     * Offset paging, default 50 reviews from offset 0.
     */
    suspend fun listPoiReviews(poiId: String, limit: Int = 50, offset: Int = 0): WishlistPoiReviewListResponse = withAuth {
        api.listPoiReviews(bearer(it), poiId, limit, offset)
    }

    /**
     * Creates or replaces the caller's review for the POI.
     */
    suspend fun upsertPoiReview(poiId: String, body: WishlistPoiReviewWriteRequest): WishlistPoiReviewDto = withAuth {
        api.upsertPoiReview(bearer(it), poiId, body)
    }

    /**
     * The explicit Unit type argument discards the API result.
     */
    suspend fun deletePoiReview(poiId: String) {
        withAuth<Unit> {
            api.deletePoiReview(bearer(it), poiId)
        }
    }

    /**
     * Same Unit coercion as deletePoiReview.
     */
    suspend fun deletePoiMedia(poiId: String) {
        withAuth<Unit> {
            api.deletePoiMedia(bearer(it), poiId)
        }
    }

    /**
     * The caller's request is sent unchanged.
     */
    suspend fun generatePoiReviewCaption(body: PoiReviewCaptionRequest): PoiReviewCaptionResponse = withAuth {
        api.generatePoiReviewCaption(bearer(it), body)
    }

    /*
     * Network calls for POI media uploads, community listings, UGC reports, and
     * POI resolution and identity lookups. Each call runs through withAuth.
     */
    suspend fun initPoiMediaUpload(
        poiId: String,
        body: WishlistPoiMediaInitRequest,
    ): BlobUploadInitResponse = withAuth { api.initPoiMediaUpload(bearer(it), poiId, body) }

    /**
     * Second half of the POI media upload started by initPoiMediaUpload; returns the stored image.
     */
    suspend fun completePoiMediaUpload(
        poiId: String,
        body: WishlistPoiMediaCompleteRequest,
    ): WishlistPoiImageDto = withAuth { api.completePoiMediaUpload(bearer(it), poiId, body) }

    /**
     * Normalizes ids before any request: for example " a ", "a", "" and "b" become "a" and "b".
     */
    suspend fun listPoiCommunity(poiIds: List<String>): List<WishlistPoiCommunitySliceDto> {
        // Trim, drop empty ids and remove duplicates, keeping first-seen order.
        val ids = poiIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // With no usable ids, no network call is made.
        if (ids.isEmpty()) return emptyList()
        // Request in batches of at most 200 ids
        return ids.chunked(200).flatMap { chunk ->
            withAuth { token ->
                api.listPoiCommunity(bearer(token), WishlistPoiCommunityRequest(chunk)).items
            }
        }
    }

    /**
     * targetType and targetId name the reported item; the reason is wrapped in
     * WishlistReportRequest.
     */
    suspend fun reportPoiUgc(targetType: String, targetId: String, reason: String) {
        withAuth {
            api.reportPoiUgc(bearer(it), targetType, targetId, WishlistReportRequest(reason))
        }
    }

    /**
     * Returns the response's item as is, which may be null.
     */
    suspend fun resolvePoi(
        name: String,
        lat: Double,
        lng: Double,
    ): POISearchItem? = withAuth {
        // The name and coordinates are sent as separate arguments.
        api.resolvePoi(bearer(it), name, lat, lng).item
    }

    // Blank ids come back as null
    suspend fun resolvePoiIdentities(items: List<PoiIdentityItemRequest>): List<String?> =
        withAuth { token ->
            api.resolvePoiIdentities(bearer(token), PoiIdentityRequest(items)).items.map { item ->
                item.poiId.trim().takeIf { it.isNotEmpty() }
            }
        }

    /**
     * Single-point reverse geocode; the raw response is returned.
     */
    suspend fun searchRegeo(
        lat: Double,
        lng: Double,
    ): RegeoSearchResponse = withAuth { api.searchRegeo(bearer(it), lat, lng) }

    /**
     * Failures become typed exceptions so callers can tell "unsupported" and "retry later" apart
     * from other errors.
     */
    suspend fun searchRegeoBatch(items: List<RegeoBatchItem>): RegeoBatchResponse =
        withAuth { token ->
            try {
                // The item list is wrapped in one RegeoBatchRequest.
                api.searchRegeoBatch(bearer(token), RegeoBatchRequest(items = items))
            } catch (e: HttpException) {
                // 404: batch lookup not offered; 429/503: caller may retry, honouring Retry-After.
                when (e.code()) {
                    // Rethrown raw so withAuth refreshes the token and retries the batch.
                    HttpURLConnection.HTTP_UNAUTHORIZED -> throw e
                    404 -> throw RegeoBatchUnavailableException(statusCode = 404)
                    // Retry-After is read only as a whole number of seconds. A missing header, or
                    // one that is not a number, gives null.
                    429, 503 -> throw RegeoBatchRetryException(
                        statusCode = e.code(),
                        retryAfterSeconds = e.response()?.headers()?.get("Retry-After")?.toLongOrNull(),
                    )
                }
                // Codes other than 401, 404, 429 and 503 fall through the `when`, which has no `else`,
                // and are converted by the shared mapping instead.
                throw mapHttpException(e)
            }
        }

    /**
     * Returns the server's download URLs for the request.
     */
    suspend fun getOriginalDownloadUrls(requestId: String): OriginalDownloadUrlsResponse = withAuth { t ->
        api.getOriginalDownloadUrls(bearer(t), requestId)
    }

    /**
     * The result is built locally: nothing from the upload client is returned. Any successful
     * upload reports the photo as "available".
     */
    suspend fun uploadOriginal(
        requestId: String,
        photoId: String,
        encryptedPackage: EncryptedBlobPackage,
    ): OriginalUploadResponseDto = withAuth { token ->
        val initPath = OriginalUploadApiPaths.uploadInit(requestId, photoId)
        // Both paths come from OriginalUploadApiPaths for the same request and photo.
        val completePath = OriginalUploadApiPaths.uploadComplete(requestId, photoId)
        blobUploadClient.uploadEncryptedBlob(
            initPath = initPath,
            completePath = completePath,
            encryptedPackage = encryptedPackage,
            token = token,
        )
        // Reached only when uploadEncryptedBlob did not throw.
        OriginalUploadResponseDto(photoId = photoId, status = "available")
    }

    /**
     * Marks an original-upload slot as unfulfillable.
     */
    suspend fun markOriginalUploadUnfulfillable(
        requestId: String,
        photoId: String,
    ): OriginalUploadResponseDto = withAuth { token ->
        api.markOriginalUploadUnfulfillable(
            authorization = bearer(token),
            requestId = requestId,
            photoId = photoId,
            body = EmptyJsonBody,
        )
    }

    /**
     * A null bindingMode is sent as null in the request body.
     */
    suspend fun createAlbumInvite(
        albumId: String,
        bindingMode: String? = null,
    ): AlbumInviteResponseDto = withAuth { token ->
        api.createAlbumInvite(
            authorization = bearer(token),
            albumId = albumId,
            body = CreateAlbumInviteRequest(bindingMode = bindingMode),
        )
    }

    /**
     * The invite token goes in the body for the share the server creates.
     */
    suspend fun createAlbumMpShare(
        albumId: String,
        inviteToken: String,
    ): MpShareResponseDto = withAuth { token ->
        api.createAlbumMpShare(
            authorization = bearer(token),
            albumId = albumId,
            body = CreateMpShareRequest(inviteToken = inviteToken),
        )
    }

    /**
     * The typed withAuth keeps the API's response type, but the method discards it.
     */
    suspend fun revokeAlbumInvite(albumId: String) {
        withAuth<AlbumActionOkResponse> { token ->
            api.revokeAlbumInvite(authorization = bearer(token), albumId = albumId)
        }
    }

    /**
     * Returns the album's sharing status as reported by the server.
     */
    suspend fun getAlbumSharingStatus(albumId: String): AlbumSharingStatusDto = withAuth { token ->
        api.getAlbumSharingStatus(authorization = bearer(token), albumId = albumId)
    }

    /**
     * Lists which groups have access to the album.
     */
    suspend fun getAlbumGroupAccess(albumId: String): AlbumGroupAccessResponseDto =
        withAuth { token -> api.getAlbumGroupAccess(bearer(token), albumId) }

    /**
     * Sets the group's role in the request body and returns the server's result.
     */
    suspend fun setAlbumGroupAccess(albumId: String, groupId: String, role: String): SetAlbumGroupAccessResponseDto =
        withAuth { token -> api.setAlbumGroupAccess(bearer(token), albumId, groupId, SetAlbumGroupAccessRequest(role)) }

    /**
     * The response is discarded.
     */
    suspend fun removeAlbumGroupAccess(albumId: String, groupId: String) {
        withAuth { token -> api.removeAlbumGroupAccess(bearer(token), albumId, groupId) }
    }

    /**
     * Returns only the participants list.
     */
    suspend fun getAlbumParticipants(albumId: String): List<AlbumParticipantDto> =
        withAuth { token -> api.getAlbumParticipants(bearer(token), albumId).participants }

    /**
     * The role is wrapped in SetParticipantRoleRequest.
     */
    suspend fun setAlbumParticipantRole(albumId: String, userId: String, role: String): SetParticipantRoleResponse =
        withAuth { token -> api.setAlbumParticipantRole(bearer(token), albumId, userId, SetParticipantRoleRequest(role)) }

    /**
     * The response is discarded.
     */
    suspend fun removeAlbumParticipant(albumId: String, userId: String) {
        withAuth { token -> api.removeAlbumParticipant(bearer(token), albumId, userId) }
    }

    /**
     * One reaction is one fingerprint plus preset code pair.
     */
    suspend fun postAlbumReaction(albumId: String, fingerprintId: String, presetCode: String) {
        withAuth { token -> api.postAlbumReaction(bearer(token), albumId, AlbumReactionRequest(fingerprintId, presetCode)) }
    }

    /**
     * Sends the same body shape as postAlbumReaction to the delete endpoint.
     */
    suspend fun deleteAlbumReaction(albumId: String, fingerprintId: String, presetCode: String) {
        withAuth { token -> api.deleteAlbumReaction(bearer(token), albumId, AlbumReactionRequest(fingerprintId, presetCode)) }
    }

    /**
     * Returns only the reactions list.
     */
    suspend fun listAlbumReactions(albumId: String): List<AlbumReactionDto> =
        withAuth { token -> api.getAlbumReactions(bearer(token), albumId).reactions }

    /**
     * Reads the caller's billing entitlement.
     */
    suspend fun fetchEntitlement(): EntitlementResponseDto =
        withAuth { token -> api.getBillingEntitlement(bearer(token)) }

    /**
     * Reads billing configuration.
     */
    suspend fun fetchBillingConfig(): BillingConfigResponseDto =
        withAuth { token -> api.getBillingConfig(bearer(token)) }

    /**
     * Reads the credit balance.
     */
    suspend fun fetchCreditBalance(): CreditBalanceResponseDto =
        withAuth { token -> api.getBillingCredit(bearer(token)) }

    /**
     * Poll for one order's status by order number.
     */
    suspend fun fetchBillingOrder(orderNo: String): BillingOrderStatusDto =
        withAuth { token -> api.getBillingOrder(bearer(token), orderNo) }

    /**
     * clientPlatform is fixed to "android"; tier and period are not set for recharge orders.
     */
    suspend fun createRechargeOrder(sku: String, channel: String): RechargeOrderResponseDto =
        withAuth { token ->
            api.createRechargeOrder(
                bearer(token),
                CreateBillingOrderBody(sku = sku, channel = channel, clientPlatform = "android"),
            )
        }

    /**
     * Same body shape as createRechargeOrder, sent to the restore-pack endpoint.
     */
    suspend fun createRestorePackOrder(sku: String, channel: String): RestorePackOrderResponseDto =
        withAuth { token ->
            api.createRestorePackOrder(
                bearer(token),
                CreateBillingOrderBody(sku = sku, channel = channel, clientPlatform = "android"),
            )
        }

    /**
     * Subscription orders carry tier and period and no sku.
     */
    suspend fun createSubscriptionOrder(
        tier: String,
        period: String,
        channel: String,
    ): SubscriptionOrderResponseDto = withAuth { token ->
        api.createSubscriptionOrder(
            bearer(token),
            CreateBillingOrderBody(channel = channel, tier = tier, period = period, clientPlatform = "android"),
        )
    }

    /**
     * tier and period are sent as given.
     */
    suspend fun fetchSubscriptionUpgradeQuote(tier: String, period: String): SubscriptionUpgradeQuoteDto =
        withAuth { token -> api.getSubscriptionUpgradeQuote(bearer(token), tier, period) }

    /**
     * Reads the cloud storage detail.
     */
    suspend fun fetchCloudStorageDetail(): CloudStorageDetailDto =
        withAuth { token -> api.getCloudStorageDetail(bearer(token)) }

    /**
     * Per-album breakdown of cloud share storage.
     */
    suspend fun fetchCloudShareAlbumBreakdown(): CloudShareAlbumBreakdownResponseDto =
        withAuth { token -> api.getCloudShareAlbumBreakdown(bearer(token)) }

    /**
     * An empty JSON object is sent as the body.
     */
    suspend fun releaseCloudSharePhotosForAlbum(
        albumId: String,
    ): CloudShareAlbumReleaseResponseDto =
        withAuth { token ->
            api.releaseCloudSharePhotosForAlbum(bearer(token), albumId, EmptyJsonBody)
        }

    /**
     * Lists the caller's photographer original uploads.
     */
    suspend fun listPhotographerOriginalUploads(): PhotographerOriginalUploadListResponse =
        withAuth { token ->
            api.listPhotographerOriginalUploads(bearer(token))
        }

    /**
     * Revokes a whole request's uploads, with an empty JSON body.
     */
    suspend fun revokePhotographerOriginalUpload(
        requestId: String,
    ): PhotographerOriginalUploadRevokeResponseDto =
        withAuth { token ->
            api.revokePhotographerOriginalUpload(bearer(token), requestId, EmptyJsonBody)
        }

    /**
     * Revokes a single photo within a request.
     */
    suspend fun revokePhotographerOriginalUploadPhoto(
        requestId: String,
        photoId: String,
    ): PhotographerOriginalUploadPhotoRevokeResponseDto =
        withAuth { token ->
            api.revokePhotographerOriginalUploadPhoto(bearer(token), requestId, photoId)
        }

    /**
     * The response is discarded.
     */
    suspend fun leaveSharedAlbum(albumId: String) {
        withAuth { token -> api.leaveSharedAlbum(bearer(token), albumId, EmptyJsonBody) }
    }

    /** @return `true` if the backend reports that the family share was notified. */
    suspend fun notifyFamilyShare(albumId: String): Boolean =
        withAuth { token -> api.notifyFamilyShare(bearer(token), albumId, EmptyJsonBody).notified }

    /** @return `true` if the backend reports that the group share was notified. */
    suspend fun notifyGroupShare(albumId: String): Boolean =
        withAuth { token -> api.notifyGroupShare(bearer(token), albumId, EmptyJsonBody).notified }

    /**
     * Null fields are sent as null, so a caller passing only title leaves visibility and policies
     * out of the change.
     */
    suspend fun updateAlbum(
        albumId: String,
        title: String? = null,
        visibility: String? = null,
        policies: AlbumPoliciesDto? = null,
    ): AlbumDto = withAuth { token ->
        api.updateAlbum(
            bearer(token),
            albumId,
            UpdateAlbumRequest(title = title, visibility = visibility, policies = policies),
        )
    }

    suspend fun signOut() {
        // Local only: clears the stored session and records the reason. No server call is made
        // here, so push token removal, if wanted, has to happen before this.
        clearSessionLogged("user_sign_out")
    }

    /**
     * Tokens, user id and display name are always written. The family is written only when the
     * response carries one, so its absence leaves any previously stored family in place.
     */
    private suspend fun persistSession(response: AuthSessionResponse) {
        tokenStore.saveSession(
            response.accessToken,
            response.refreshToken,
            response.user.id,
            response.user.displayName,
        )
        response.family?.let { tokenStore.saveFamily(it.toSummary()) }
    }

    /**
     * Runs the authenticated request and refreshes the access token if the API returns 401.
     */
    private suspend fun <T> withAuth(block: suspend (accessToken: String) -> T): T {
        // Only a missing token stops here, with a 401 ApiException; in that case block is never
        // called and no refresh is attempted.
        val accessToken = tokenStore.getAccessToken()
            ?: throw ApiException(
                HttpURLConnection.HTTP_UNAUTHORIZED,
                mapApiErrorBody(null, HttpURLConnection.HTTP_UNAUTHORIZED),
            )

        // Errors are handled by type. Exceptions other than HttpException and IOException, such as
        // an ApiException thrown by block, pass through unchanged.
        return try {
            block(accessToken)
        } catch (e: CancellationException) {
            // Kept before the other catches so cancellation is never converted into an
            // ApiException.
            throw e
        } catch (e: HttpException) {
            // A suspension response while still signed in is signalled instead of refreshing.
            if (
                AccountSuspension.matchesHttp(e.code(), AccountSuspension.peekHttpExceptionBody(e)) &&
                tokenStore.getAccessToken()?.isNotBlank() == true
            ) {
                // The suspension check runs before the 401 check, so a response that matches
                // suspension is mapped and signalled without attempting a refresh, even when its
                // status is 401.
                AccountSuspensionSignals.mark()
                throw mapHttpException(e)
            }
            // Only a raw 401 reaches the refresh path; every other HTTP status is mapped at once.
            if (e.code() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw mapHttpException(e)
            }
            // A failed refresh reports the original 401, mapped. Whether the session was also
            // cleared is decided inside refreshTokensInternal.
            if (!refreshTokensInternal()) {
                throw mapHttpException(e)
            }
            // The token is re-read because the refresh stored a new one. A null here, for example
            // after the session was cleared meanwhile, is reported as a 401 ApiException.
            val retryToken = tokenStore.getAccessToken()
                ?: throw ApiException(
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    mapApiErrorBody(null, HttpURLConnection.HTTP_UNAUTHORIZED),
                )
            // The block runs a second time at most: a retry failure is never refreshed again, so
            // two 401s in a row end as a mapped exception rather than a loop.
            try {
                block(retryToken)
            } catch (retry: HttpException) {
                // A second 401 is mapped like any other status here.
                throw mapHttpException(retry)
            } catch (retry: IOException) {
                // An IO failure on the retry is reported as status 408 with the IO message, or
                // "timeout" when it has none.
                throw ApiException(
                    408,
                    retry.message ?: "timeout",
                )
            }
        } catch (e: IOException) {
            // Same 408 conversion for an IO failure on the first attempt, for example a connection
            // reset gives ApiException(408, its message).
            throw ApiException(
                408,
                e.message ?: "timeout",
            )
        }
    }

    /**
     * Central conversion from a Retrofit HttpException to the exception the rest of the app sees.
     */
    internal fun mapHttpException(e: HttpException): Exception {
        // 402 is checked first and becomes RestorationCreditsException without reading the body.
        if (e.code() == 402) {
            return RestorationCreditsException()
        }
        // The error body can be read only once, so this must be the only reader for a given
        // exception; a body read earlier is no longer available here.
        val body = e.response()?.errorBody()?.string()
        // The status code and the raw body text, possibly null, go to apiExceptionFromHttpBody.
        return apiExceptionFromHttpBody(e.code(), body)
    }

    /**
     * The system property sysatra.artifacts.baseUrl, when set, is used as the base instead of the
     * built-in default.
     */
    private fun resolveArtifactUrl(artifactUrl: String): String {
        // The system property sysatra.artifacts.baseUrl replaces the built-in artifact host.
        val base = (System.getProperty("sysatra.artifacts.baseUrl") ?: "https://api.photo-app.example/v1/").trimEnd('/')
        // Trailing slashes are trimmed from the base and leading slashes from the path, so exactly
        // one slash joins them: base "x/v1/" with path "/jobs/a.jpg" gives "x/v1/jobs/a.jpg".
        val path = artifactUrl.trimStart('/')
        return "$base/$path"
    }

    /** [withAuth] plus family-scoped access denied recovery (removed member / local family sync). */
    private suspend fun <T> withFamily(
        block: suspend (familyId: String, accessToken: String) -> T,
    ): T =
        withAuth { accessToken ->
            val familyId = resolveFamilyIdForRequest()
            // The family id is resolved inside the withAuth block, so a retry after a token
            // refresh resolves it again.
            try {
                block(familyId, accessToken)
            } catch (e: CancellationException) {
                // Cancellation passes through before the generic Exception catch below.
                throw e
            } catch (e: Exception) {
                // A 401 reaches withAuth as it is, so the token is refreshed and the call retried.
                if (e is HttpException && e.code() == HttpURLConnection.HTTP_UNAUTHORIZED) throw e
                // Errors that asFamilyRouteApiException does not recognise (null result) are
                // rethrown unchanged. HTTP errors are mapped through mapHttpException.
                val mapped = e.asFamilyRouteApiException { mapHttpException(it) } ?: throw e
                // Only the not-a-family-member case is recovered; every other mapped error is
                // thrown as is.
                if (!mapped.isNotFamilyMember) throw mapped
                // Refetches the family from the server. A null id, meaning no family was found or
                // the fetch failed, ends the recovery with the original error.
                val recoveredFamilyId = refreshedFamilyIdAfterAccessDenied() ?: throw mapped
                // A blank id, or the same id that was just denied, would only repeat the failure,
                // so the mapped error is thrown instead of retrying.
                if (recoveredFamilyId.isBlank() || recoveredFamilyId == familyId) throw mapped
                // The retry uses the same access token and runs once; it is not repeated if it
                // also fails.
                try {
                    block(recoveredFamilyId, accessToken)
                } catch (retry: CancellationException) {
                    throw retry
                } catch (retry: HttpException) {
                    // Unlike the first attempt, a 401 here is mapped rather than rethrown raw.
                    throw mapHttpException(retry)
                }
            }
        }

    /**
     * Clears the cached family first, so a failed refetch leaves no family cached at all rather
     * than the denied one.
     */
    private suspend fun refreshFamilyMembershipAfterAccessDenied() {
        tokenStore.clearFamily()
        // fetchMyFamily returns null both for "no family" and for transient network errors, so
        // either case leaves the family cleared.
        fetchMyFamily()?.let { tokenStore.saveFamily(it.toSummary()) }
    }

    /**
     * Returns the id that is cached after the refetch, or null when none could be stored.
     */
    internal suspend fun refreshedFamilyIdAfterAccessDenied(): String? {
        refreshFamilyMembershipAfterAccessDenied()
        return tokenStore.getFamily()?.id
    }

    /** Prefer the cached family id; otherwise fetch the family and cache it. */
    private suspend fun resolveFamilyIdForRequest(): String {
        // Any cached id is trusted as is; withFamily's access-denied recovery is what corrects a
        // stale one.
        val cached = tokenStore.getFamily()?.id
        if (cached != null) return cached
        // A null from fetchMyFamily, for no family or for a network failure, becomes
        // ApiException(400, "No family").
        val remote = fetchMyFamily()
            ?: throw ApiException(400, "No family")
        // The fetched family is cached so later family-scoped calls need no extra request.
        tokenStore.saveFamily(remote.toSummary())
        return remote.id
    }

    /**
     * Returns true only after new tokens were stored. Callers re-read the access token from the
     * store rather than getting it from here.
     */
    private suspend fun refreshTokensInternal(): Boolean {
        // The mutex is not reentrant, so neither this method nor probeAccountSuspension may call
        // the other while holding it. Concurrent 401s queue here and each runs its own refresh in
        // turn.
        refreshMutex.withLock {
            val refresh = tokenStore.getRefreshToken()
            // With no refresh token the session cannot be renewed, so it is cleared right away and
            // no request is made.
            if (refresh.isNullOrBlank()) {
                clearSessionLogged("refresh_token_blank")
                return false
            }
            return try {
                val dto = api.refresh(RefreshTokenRequest(refreshToken = refresh))
                // Both tokens are replaced together with what the server returned.
                tokenStore.updateTokens(dto.accessToken, dto.refreshToken)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The suspension signal is set only while an access token is still stored, that is
                // before any clearing below.
                if (AccountSuspension.matchesThrowable(e) && !tokenStore.getAccessToken().isNullOrBlank()) {
                    AccountSuspensionSignals.mark()
                }
                // Only a definitive refresh rejection clears the session; otherwise the session is kept.
                if (AuthRefreshSessionPolicy.shouldClearSessionOnRefreshFailure(e)) {
                    // The session is cleared and logged with the failure summary; after this,
                    // restoreSession's fallback check finds no refresh token.
                    clearSessionLogged("refresh_rejected", e)
                } else {
                    // A transient failure keeps both tokens, so a later call can try the refresh
                    // again.
                    Log.w("FNAuthSession", "refresh failed but session kept: ${authFailureSummary(e)}")
                }
                false
            }
        }
    }

    /**
     * Single refresh probe for app-shell suspension routing. **No UI calls here.**
     */
    suspend fun probeAccountSuspension(): AccountSuspensionProbe {
        // Holds the same mutex as refreshTokensInternal, so a probe never overlaps a token
        // refresh.
        refreshMutex.withLock {
            val rt = tokenStore.getRefreshToken().orEmpty()
            if (rt.isBlank()) {
                // Unlike refreshTokensInternal, a missing refresh token does not clear the session
                // here; the probe simply cannot decide.
                return AccountSuspensionProbe.Inconclusive
            }
            return try {
                val response = api.refresh(RefreshTokenRequest(rt))
                // A successful refresh stores the new tokens and clears any suspension signal,
                // since the account is usable again.
                tokenStore.updateTokens(response.accessToken, response.refreshToken)
                AccountSuspensionSignals.clear()
                AccountSuspensionProbe.Restored
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The exception is classified by AccountSuspension.probeOutcome, and that
                // classification is also the value returned.
                val outcome = AccountSuspension.probeOutcome(e)
                when (outcome) {
                    AccountSuspensionProbe.StillSuspended -> {
                        val access = tokenStore.getAccessToken().orEmpty()
                        if (access.isNotBlank()) {
                            // Marked only while an access token is stored, matching the rule in
                            // withAuth and refreshTokensInternal.
                            AccountSuspensionSignals.mark()
                        }
                    }
                    AccountSuspensionProbe.SessionInvalid -> {
                        // The refresh token was rejected as revoked, so the session is cleared
                        // with this reason logged.
                        clearSessionLogged("suspension_probe_token_revoked", e)
                        // The session is gone, so no suspension signal should remain.
                        AccountSuspensionSignals.clear()
                    }
                    else -> Unit
                }
                // Any other outcome changes no state and is simply returned.
                outcome
            }
        }
    }

    /**
     * Every session clear goes through here, so each one is logged and recorded with its reason
     * and, when given, a failure summary.
     */
    private suspend fun clearSessionLogged(reason: String, error: Throwable? = null) {
        val summary = error?.let { authFailureSummary(it) }.orEmpty()
        // The user id is read before clearSession, which is why the log and the event still name
        // the signed-out user.
        val userId = tokenStore.getUserId()
        Log.w(
            "FNAuthSession",
            "clearSession reason=$reason userId=${userId ?: ""}${if (summary.isNotEmpty()) " $summary" else ""}",
        )
        // Recording is wrapped in runCatching so a failing event store cannot stop the session
        // from being cleared.
        runCatching { sessionEventStore.recordClear(reason, summary, userId) }
        tokenStore.clearSession()
    }

    /**
     * Walks the cause chain and summarizes the first HTTP or API error found.
     */
    private fun authFailureSummary(error: Throwable): String {
        // The visited set stops the walk when a cause chain loops back on itself.
        val visited = linkedSetOf<Throwable>()
        var cur: Throwable? = error
        while (cur != null && visited.add(cur)) {
            when (cur) {
                is HttpException -> {
                    // The body is read inside runCatching; a body that cannot be read counts as
                    // empty, and at most 200 characters are kept.
                    val body = runCatching { cur.response()?.errorBody()?.string() }.getOrNull()
                    // For example an HttpException with status 401 gives "http=401 body=" followed
                    // by up to 200 body characters.
                    return "http=${cur.code()} body=${body?.take(200).orEmpty()}"
                }
                is ApiException -> return "api=${cur.code} msg=${cur.message}"
                else -> cur = cur.cause
            }
        }
        // Reached when no cause is an HttpException or ApiException: an IOException with message
        // "reset" gives "IOException:reset", using the outer error even if the cause differs.
        return "${error.javaClass.simpleName}:${error.message}"
    }

    /**
     * For example, token "abc" becomes "Bearer abc". Public so helpers outside this class can
     * build the same header.
     */
    fun bearer(token: String) = "Bearer $token"
}
