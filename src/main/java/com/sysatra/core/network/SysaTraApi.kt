/*
 * Defines the app's HTTP contract as a Retrofit service interface. Each suspend method binds one
 * server route and HTTP verb to typed request and response models, and Retrofit builds the
 * implementation at runtime. Callers pass the access credential to almost every method as an
 * explicit Authorization string, so the interface keeps no session state of its own. Several
 * features run as ordered steps across methods: send a code then verify it, init an upload then
 * complete it, or create a job or order then poll it by id. A non-2xx status surfaces as an
 * HttpException from the suspend call, except in the one method that returns Response.
 */
package com.sysatra.core.network

import com.sysatra.core.model.AcceptAlbumInviteRequest
import com.sysatra.core.model.AcceptAlbumInviteResponse
import com.sysatra.core.model.AccountDeletionCancelResponse
import com.sysatra.core.model.AccountDeletionRequestBody
import com.sysatra.core.model.AccountDeletionRequestResponse
import com.sysatra.core.model.AccountDeletionStatusDto
import com.sysatra.core.model.AddAlbumPhotosRequest
import com.sysatra.core.model.AddAlbumPhotosResponse
import com.sysatra.core.model.AlbumActionOkResponse
import com.sysatra.core.model.AlbumDescriptionGenerateRequest
import com.sysatra.core.model.AlbumDescriptionGenerateResponse
import com.sysatra.core.model.AlbumDescriptionGetResponse
import com.sysatra.core.model.AlbumDescriptionPutRequest
import com.sysatra.core.model.AlbumDescriptionPutResponse
import com.sysatra.core.model.AlbumDetailDto
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumGroupAccessResponseDto
import com.sysatra.core.model.AlbumInviteResponseDto
import com.sysatra.core.model.AlbumListResponse
import com.sysatra.core.model.AlbumMembershipsResponse
import com.sysatra.core.model.AlbumParticipantsResponseDto
import com.sysatra.core.model.AlbumPersonFilterResponse
import com.sysatra.core.model.AlbumPhotosPageDto
import com.sysatra.core.model.AlbumReactionRequest
import com.sysatra.core.model.AlbumReactionsResponseDto
import com.sysatra.core.model.AlbumSharingStatusDto
import com.sysatra.core.model.ApplyJoinFamilyRequest
import com.sysatra.core.model.ApplyJoinFamilyResponse
import com.sysatra.core.model.ApplySceneMutationsRequest
import com.sysatra.core.model.ApplySceneMutationsResponse
import com.sysatra.core.model.AuthSessionResponse
import com.sysatra.core.model.BillingConfigResponseDto
import com.sysatra.core.model.BillingOrderStatusDto
import com.sysatra.core.model.BindAppleCredentialRequest
import com.sysatra.core.model.BindPhoneSendRequest
import com.sysatra.core.model.BindPhoneVerifyRequest
import com.sysatra.core.model.BindPhoneVerifyResponse
import com.sysatra.core.model.BindWeChatCredentialRequest
import com.sysatra.core.model.BlobUploadInitResponse
import com.sysatra.core.model.CaptionQuotaResponseDto
import com.sysatra.core.model.CheckAlbumMembershipRequest
import com.sysatra.core.model.CheckAlbumMembershipResponse
import com.sysatra.core.model.CloudShareAlbumBreakdownResponseDto
import com.sysatra.core.model.CloudShareAlbumReleaseResponseDto
import com.sysatra.core.model.CloudStorageDetailDto
import com.sysatra.core.model.ConfirmCredentialMergeRequest
import com.sysatra.core.model.CreateAlbumInviteRequest
import com.sysatra.core.model.CreateAlbumRequest
import com.sysatra.core.model.CreateBillingOrderBody
import com.sysatra.core.model.CreateCustomGroupRequest
import com.sysatra.core.model.CreateFamilyRequest
import com.sysatra.core.model.CreateFamilyResponse
import com.sysatra.core.model.CreateMpShareRequest
import com.sysatra.core.model.CreateOriginalRequestBody
import com.sysatra.core.model.CreatePersonRequest
import com.sysatra.core.model.CredentialListResponse
import com.sysatra.core.model.CreditBalanceResponseDto
import com.sysatra.core.model.DeletePushTokenRequest
import com.sysatra.core.model.DismissMergeSuggestionRequest
import com.sysatra.core.model.EmptyJsonBody
import com.sysatra.core.model.EntitlementResponseDto
import com.sysatra.core.model.ExportJobCreateResponse
import com.sysatra.core.model.ExportJobStatusResponse
import com.sysatra.core.model.FamilyDto
import com.sysatra.core.model.FamilyOriginalConsentDto
import com.sysatra.core.model.FeedbackListResponse
import com.sysatra.core.model.FeedbackMessageRequest
import com.sysatra.core.model.FeedbackRequest
import com.sysatra.core.model.FeedbackThreadDetailDto
import com.sysatra.core.model.FingerprintBatchRequest
import com.sysatra.core.model.FingerprintBatchResponse
import com.sysatra.core.model.FingerprintMetadataUpsertResponse
import com.sysatra.core.model.GroupMembersListResponse
import com.sysatra.core.model.GroupSummaryDto
import com.sysatra.core.model.GroupsListResponse
import com.sysatra.core.model.HotelHistorySearchResponse
import com.sysatra.core.model.HotelStayListResponse
import com.sysatra.core.model.HotelStayRecord
import com.sysatra.core.model.HotelStayWriteRequest
import com.sysatra.core.model.InviteCodeResolveResponse
import com.sysatra.core.model.JoinFamilyRequest
import com.sysatra.core.model.JoinFamilyResponse
import com.sysatra.core.model.JoinRequestsListResponse
import com.sysatra.core.model.MergePersonRequest
import com.sysatra.core.model.MergeSuggestionListResponse
import com.sysatra.core.model.MpShareResponseDto
import com.sysatra.core.model.MyCityDetailDto
import com.sysatra.core.model.MyCityGuessLinkResponse
import com.sysatra.core.model.MyCityListResponse
import com.sysatra.core.model.MyCityLocationUnlockRequest
import com.sysatra.core.model.MyCityLocationUnlockResponse
import com.sysatra.core.model.MyCityPlacesResponse
import com.sysatra.core.model.MyCitySaveRequest
import com.sysatra.core.model.MyCitySaveResponse
import com.sysatra.core.model.MyCityVisitResponse
import com.sysatra.core.model.MyPoiReviewListResponse
import com.sysatra.core.model.NotifyShareResponseDto
import com.sysatra.core.model.OriginalDownloadUrlsResponse
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestListResponse
import com.sysatra.core.model.OriginalUploadResponseDto
import com.sysatra.core.model.POIResolveResponse
import com.sysatra.core.model.POISearchResponse
import com.sysatra.core.model.PatchPresentationGroupRequest
import com.sysatra.core.model.PatchPresentationGroupResponse
import com.sysatra.core.model.PeopleListResponse
import com.sysatra.core.model.PersonDto
import com.sysatra.core.model.PhotographerOriginalUploadListResponse
import com.sysatra.core.model.PhotographerOriginalUploadPhotoRevokeResponseDto
import com.sysatra.core.model.PhotographerOriginalUploadRevokeResponseDto
import com.sysatra.core.model.PoiIdentityRequest
import com.sysatra.core.model.PoiIdentityResponse
import com.sysatra.core.model.PoiReviewCaptionRequest
import com.sysatra.core.model.PoiReviewCaptionResponse
import com.sysatra.core.model.PoiUgcReportResponse
import com.sysatra.core.model.PresentationGroupMembersResponse
import com.sysatra.core.model.PrintIntentListResponse
import com.sysatra.core.model.PrintOrderListResponse
import com.sysatra.core.model.PublishPersonTagsRequest
import com.sysatra.core.model.PublishPersonTagsResponse
import com.sysatra.core.model.RebindPhoneConfirmRequest
import com.sysatra.core.model.RebindPhoneConfirmResponse
import com.sysatra.core.model.RechargeOrderResponseDto
import com.sysatra.core.model.RefreshTokenRequest
import com.sysatra.core.model.RefreshTokenResponse
import com.sysatra.core.model.RegeoBatchRequest
import com.sysatra.core.model.RegeoBatchResponse
import com.sysatra.core.model.RegeoSearchResponse
import com.sysatra.core.model.RegisterPushTokenRequest
import com.sysatra.core.model.RemoveAlbumPhotosResponse
import com.sysatra.core.model.ResolveInviteCodeRequest
import com.sysatra.core.model.RespondOriginalRequestBody
import com.sysatra.core.model.RestorationJobDto
import com.sysatra.core.model.RestorePackOrderResponseDto
import com.sysatra.core.model.SetAlbumCoverRequest
import com.sysatra.core.model.SetAlbumGroupAccessRequest
import com.sysatra.core.model.SetAlbumGroupAccessResponseDto
import com.sysatra.core.model.SetFamilyOriginalConsentBody
import com.sysatra.core.model.SetParticipantRoleRequest
import com.sysatra.core.model.SetParticipantRoleResponse
import com.sysatra.core.model.ShareUploadFingerprintDto
import com.sysatra.core.model.ShippingAddressDto
import com.sysatra.core.model.ShippingAddressListResponse
import com.sysatra.core.model.ShippingAddressRequest
import com.sysatra.core.model.SmsSendRequest
import com.sysatra.core.model.SmsSendResponse
import com.sysatra.core.model.SmsVerifyRequest
import com.sysatra.core.model.SubscriptionOrderResponseDto
import com.sysatra.core.model.SubscriptionUpgradeQuoteDto
import com.sysatra.core.model.TransferOwnershipRequest
import com.sysatra.core.model.UpdateAlbumRequest
import com.sysatra.core.model.UpdateGroupRequest
import com.sysatra.core.model.UpdateMemberRoleRequest
import com.sysatra.core.model.UpdatePersonRequest
import com.sysatra.core.model.UpdateProfileRequest
import com.sysatra.core.model.UserDto
import com.sysatra.core.model.WeChatBindPhoneRequest
import com.sysatra.core.model.WeChatBindPhoneResponse
import com.sysatra.core.model.WeChatConfirmMergeRequest
import com.sysatra.core.model.WeChatExchangeRequest
import com.sysatra.core.model.WeChatExchangeResponse
import com.sysatra.core.model.WishlistAiDraftRequest
import com.sysatra.core.model.WishlistAiDraftResponse
import com.sysatra.core.model.WishlistBlurbRequest
import com.sysatra.core.model.WishlistCitySignalRequest
import com.sysatra.core.model.WishlistCoverDto
import com.sysatra.core.model.WishlistCoverListResponse
import com.sysatra.core.model.WishlistCoverOrderRequest
import com.sysatra.core.model.WishlistCoverUploadCompleteRequest
import com.sysatra.core.model.WishlistCoverUploadInitRequest
import com.sysatra.core.model.WishlistCoverUploadInitResponse
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistFollowResponse
import com.sysatra.core.model.WishlistListResponse
import com.sysatra.core.model.WishlistOkResponse
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistPlaceSuggestionsRequest
import com.sysatra.core.model.WishlistPlaceSuggestionsResponse
import com.sysatra.core.model.WishlistPlaceWriteRequest
import com.sysatra.core.model.WishlistPlacesBatchRequest
import com.sysatra.core.model.WishlistPlacesBatchResponse
import com.sysatra.core.model.WishlistPoiCommunityRequest
import com.sysatra.core.model.WishlistPoiCommunityResponse
import com.sysatra.core.model.WishlistPoiImageDto
import com.sysatra.core.model.WishlistPoiMediaCompleteRequest
import com.sysatra.core.model.WishlistPoiMediaInitRequest
import com.sysatra.core.model.WishlistPoiReviewDto
import com.sysatra.core.model.WishlistPoiReviewListResponse
import com.sysatra.core.model.WishlistPoiReviewWriteRequest
import com.sysatra.core.model.WishlistReorderRequest
import com.sysatra.core.model.WishlistReportRequest
import com.sysatra.core.model.WishlistRouteDto
import com.sysatra.core.model.WishlistRoutePreviewRequest
import com.sysatra.core.model.WishlistStatusResponse
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.core.model.WishlistVisibilityRequest
import com.sysatra.core.model.WishlistVisitRequest
import com.sysatra.core.model.WishlistVisitResponse
import com.sysatra.core.model.WishlistWriteRequest

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface SysaTraApi {
  /**
   * First step of the SMS login. The code that verifySms checks is issued by this call, so the two
   * run in this order.
   */
  @POST("auth/sms/send") suspend fun sendSms(@Body body: SmsSendRequest): SmsSendResponse
  /**
   * Ends the SMS login with an AuthSessionResponse. wechatConfirmMerge returns the same type, so
   * both login paths produce one session model.
   */
  @POST("auth/sms/verify") suspend fun verifySms(@Body body: SmsVerifyRequest): AuthSessionResponse

  /**
   * Entry point of the WeChat login. It returns its own exchange response rather than an
   * AuthSessionResponse; among the WeChat auth calls, only wechatConfirmMerge returns a session.
   */
  @POST("auth/wechat/exchange") suspend fun wechatExchange(@Body body: WeChatExchangeRequest): WeChatExchangeResponse
  /**
   * A WeChat login step that, like the other auth/ routes, is sent without an Authorization
   * parameter.
   */
  @POST("auth/wechat/bind-phone") suspend fun wechatBindPhone(@Body body: WeChatBindPhoneRequest): WeChatBindPhoneResponse
  /**
   * Final WeChat login step, returning the same session type as verifySms.
   */
  @POST("auth/wechat/confirm-merge") suspend fun wechatConfirmMerge(@Body body: WeChatConfirmMergeRequest): AuthSessionResponse
  /**
   * From here the me/credentials routes all take Authorization, unlike the auth/ login calls
   * above, because they act on an already signed-in account.
   */
  @GET("me/credentials") suspend fun listCredentials(@Header("Authorization") authorization: String): CredentialListResponse
  /**
   * Sends a code to the phone being bound and reuses the login SmsSendResponse type.
   * bindPhoneVerify completes the binding with that code.
   */
  @POST("me/credentials/phone/send") suspend fun bindPhoneSend(@Header("Authorization") authorization: String, @Body body: BindPhoneSendRequest): SmsSendResponse
  /**
   * Second step of phone binding. It expects the code issued by bindPhoneSend.
   */
  @POST("me/credentials/phone/verify") suspend fun bindPhoneVerify(@Header("Authorization") authorization: String, @Body body: BindPhoneVerifyRequest): BindPhoneVerifyResponse
  /**
   * Declared without a return type, so any response body is dropped; success is signalled only by
   * the call returning without an exception. bindAppleCredential behaves the same way.
   */
  @POST("me/credentials/wechat") suspend fun bindWeChatCredential(@Header("Authorization") authorization: String, @Body body: BindWeChatCredentialRequest)
  @POST("me/credentials/apple") suspend fun bindAppleCredential(@Header("Authorization") authorization: String, @Body body: BindAppleCredentialRequest)
  /**
   * The provider string is URL-encoded into the path. Which provider values the route accepts is
   * decided by the server, not here.
   */
  @DELETE("me/credentials/{provider}") suspend fun unbindCredential(@Header("Authorization") authorization: String, @Path("provider") provider: String)
  /**
   * Authenticated counterpart of wechatConfirmMerge. Unlike that call, it returns no session, so
   * the caller keeps using its current credential.
   */
  @POST("me/credentials/confirm-merge") suspend fun confirmCredentialMerge(@Header("Authorization") authorization: String, @Body body: ConfirmCredentialMergeRequest)
  /**
   * First step of replacing the bound phone, reusing the BindPhoneSendRequest body shape.
   * rebindPhoneConfirm completes it.
   */
  @POST("me/credentials/phone/rebind/send-new") suspend fun rebindPhoneSendNew(@Header("Authorization") authorization: String, @Body body: BindPhoneSendRequest): SmsSendResponse
  /**
   * Completes the phone rebind that rebindPhoneSendNew started.
   */
  @POST("me/credentials/phone/rebind/confirm") suspend fun rebindPhoneConfirm(@Header("Authorization") authorization: String, @Body body: RebindPhoneConfirmRequest): RebindPhoneConfirmResponse

  /**
   * Takes no Authorization header; the credential used for renewal travels only inside the
   * RefreshTokenRequest body.
   */
  @POST("auth/refresh") suspend fun refresh(@Body body: RefreshTokenRequest): RefreshTokenResponse

  /**
   * Returns the updated UserDto, so a caller can replace its cached profile from the response
   * instead of fetching it again.
   */
  @PATCH("me/profile")
  suspend fun updateProfile(
      @Header("Authorization") authorization: String,
      @Body body: UpdateProfileRequest,
  ): UserDto

  /**
   * Reads the signed-in user's family; the family id from here feeds the families/{family_id}
   * routes below.
   */
  @GET("me/family") suspend fun getMyFamily(@Header("Authorization") authorization: String): FamilyDto
  /**
   * Same route as setFamilyOriginalConsent, read with GET.
   */
  @GET("family/original-consent") suspend fun getFamilyOriginalConsent(@Header("Authorization") authorization: String): FamilyOriginalConsentDto
  /**
   * PUT returns the resulting consent DTO, so the caller gets the stored state without a second
   * GET.
   */
  @PUT("family/original-consent") suspend fun setFamilyOriginalConsent(@Header("Authorization") authorization: String, @Body body: SetFamilyOriginalConsentBody): FamilyOriginalConsentDto
  /**
   * Posts to families/join. applyJoinFamily is a separate route (groups/join-requests) with its
   * own request and response types; the two are not interchangeable.
   */
  @POST("families/join") suspend fun joinFamily(@Header("Authorization") authorization: String, @Body body: JoinFamilyRequest): JoinFamilyResponse
  /**
   * Creates a family with a POST to the collection route and returns its own response type, not a
   * FamilyDto.
   */
  @POST("families") suspend fun createFamily(@Header("Authorization") authorization: String, @Body body: CreateFamilyRequest): CreateFamilyResponse

  /**
   * Lists pending join requests for one group. The request ids returned here are what
   * approveJoinRequest, rejectJoinRequest and cancelJoinRequest take.
   */
  @GET("groups/{group_id}/join-requests") suspend fun listJoinRequests(@Header("Authorization") authorization: String, @Path("group_id") groupId: String): JoinRequestsListResponse
  /**
   * Lists the groups of the signed-in user.
   */
  @GET("me/groups") suspend fun listMyGroups(@Header("Authorization") authorization: String): GroupsListResponse
  /**
   * Creates a custom group and returns its summary, the same type that updateGroup,
   * resetGroupInviteCode and transferOwnership return.
   */
  @POST("groups") suspend fun createCustomGroup(@Header("Authorization") authorization: String, @Body body: CreateCustomGroupRequest): GroupSummaryDto
  /**
   * Partial update of a group through PATCH; it returns the refreshed summary.
   */
  @PATCH("groups/{group_id}") suspend fun updateGroup(@Header("Authorization") authorization: String, @Path("group_id") groupId: String, @Body body: UpdateGroupRequest): GroupSummaryDto
  /**
   * Member listing for one group; the user ids here are the ones updateMemberRole and
   * removeGroupMember take.
   */
  @GET("groups/{group_id}/members") suspend fun listGroupMembers(@Header("Authorization") authorization: String, @Path("group_id") groupId: String): GroupMembersListResponse
  /**
   * A POST with no body; the refreshed GroupSummaryDto comes back in the response.
   */
  @POST("groups/{group_id}/invite-code/reset") suspend fun resetGroupInviteCode(@Header("Authorization") authorization: String, @Path("group_id") groupId: String): GroupSummaryDto
  /**
   * The invite code goes in a POST body rather than the URL; the resolved result is returned as
   * InviteCodeResolveResponse.
   */
  @POST("invite-codes/resolve") suspend fun resolveInviteCode(@Header("Authorization") authorization: String, @Body body: ResolveInviteCodeRequest): InviteCodeResolveResponse
  /**
   * No group id appears in this path, so the target of the application is carried entirely by the
   * request body.
   */
  @POST("groups/join-requests") suspend fun applyJoinFamily(@Header("Authorization") authorization: String, @Body body: ApplyJoinFamilyRequest): ApplyJoinFamilyResponse
  /**
   * Approve and reject are separate POST routes on the same request path, and neither returns a
   * body.
   */
  @POST("groups/{group_id}/join-requests/{request_id}/approve") suspend fun approveJoinRequest(@Header("Authorization") authorization: String, @Path("group_id") groupId: String, @Path("request_id") requestId: String)
  /**
   * Counterpart of approveJoinRequest on the same request path.
   */
  @POST("groups/{group_id}/join-requests/{request_id}/reject") suspend fun rejectJoinRequest(@Header("Authorization") authorization: String, @Path("group_id") groupId: String, @Path("request_id") requestId: String)
  /**
   * Cancels a join request with DELETE on the request's own path, the same path that approve and
   * reject extend.
   */
  @DELETE("groups/{group_id}/join-requests/{request_id}") suspend fun cancelJoinRequest(@Header("Authorization") authorization: String, @Path("group_id") groupId: String, @Path("request_id") requestId: String)
  /**
   * Sends the new role in the body, while the member is identified by user_id in the path.
   */
  @PATCH("groups/{group_id}/members/{user_id}/role") suspend fun updateMemberRole(@Header("Authorization") authorization: String, @Path("group_id") groupId: String, @Path("user_id") userId: String, @Body body: UpdateMemberRoleRequest)
  /**
   * Removes a member with DELETE; no response body is read.
   */
  @DELETE("groups/{group_id}/members/{user_id}") suspend fun removeGroupMember(@Header("Authorization") authorization: String, @Path("group_id") groupId: String, @Path("user_id") userId: String)
  /**
   * Unlike leaveGroup and dissolveGroup, this returns the updated GroupSummaryDto.
   */
  @POST("groups/{group_id}/transfer-ownership") suspend fun transferOwnership(@Header("Authorization") authorization: String, @Path("group_id") groupId: String, @Body body: TransferOwnershipRequest): GroupSummaryDto
  /**
   * Carries no body and reads no response; only an exception signals failure.
   */
  @POST("groups/{group_id}/leave") suspend fun leaveGroup(@Header("Authorization") authorization: String, @Path("group_id") groupId: String)
  /**
   * Same shape as leaveGroup.
   */
  @POST("groups/{group_id}/dissolve") suspend fun dissolveGroup(@Header("Authorization") authorization: String, @Path("group_id") groupId: String)

  /**
   * Family-scoped album routes start here. Many of the same actions exist again further down under
   * albums/{album_id} alone, so a maintainer must pick the variant whose path matches the album's
   * scope.
   */
  @POST("families/{family_id}/albums") suspend fun createAlbum(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Body body: CreateAlbumRequest): AlbumDto
  /**
   * Lists the albums of one family.
   */
  @GET("families/{family_id}/albums") suspend fun listAlbums(@Header("Authorization") authorization: String, @Path("family_id") familyId: String): AlbumListResponse
  /**
   * The visibility query is non-null here, so it is always sent.
   */
  @GET("families/{family_id}/albums/{album_id}") suspend fun getAlbumDetail(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Path("album_id") albumId: String, @Query("visibility") visibility: String): AlbumDetailDto
  /**
   * Cursor paging. A null cursor is omitted on the first page, and limit defaults to 60. Because
   * visibility follows parameters with defaults, Kotlin callers must name it:
   * listFamilyAlbumPhotos(auth, fam, album, visibility = v) sends limit=60 and no cursor.
   */
  @GET("families/{family_id}/albums/{album_id}/photos") suspend fun listFamilyAlbumPhotos(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Path("album_id") albumId: String, @Query("cursor") cursor: String? = null, @Query("limit") limit: Int = 60, @Query("visibility") visibility: String): AlbumPhotosPageDto
  /**
   * Membership is checked with a POST body rather than a query, and the check is scoped to one
   * family.
   */
  @POST("families/{family_id}/albums/membership") suspend fun checkAlbumMembership(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Body body: CheckAlbumMembershipRequest): CheckAlbumMembershipResponse
  /**
   * Family-scoped fingerprint upload. contributeFingerprintBatch posts the same request type to an
   * album route and returns the same response type.
   */
  @POST("families/{family_id}/fingerprints/batch") suspend fun uploadFingerprintBatch(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Body body: FingerprintBatchRequest): FingerprintBatchResponse
  /**
   * PUT to a per-fingerprint path under me/, so repeating the call targets the same fingerprint
   * record instead of creating a new one.
   */
  @PUT("me/fingerprints/{fingerprint_id}/metadata") suspend fun upsertFingerprintMetadata(@Header("Authorization") authorization: String, @Path("fingerprint_id") fingerprintId: String, @Body body: ShareUploadFingerprintDto): FingerprintMetadataUpsertResponse
  /**
   * Adds photos to a family album and returns AddAlbumPhotosResponse.
   */
  @POST("families/{family_id}/albums/{album_id}/photos") suspend fun addAlbumPhotos(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Path("album_id") albumId: String, @Body body: AddAlbumPhotosRequest): AddAlbumPhotosResponse
  /**
   * Removal is a POST to .../photos/remove with the same AddAlbumPhotosRequest type used for
   * adding, so one payload shape lists the photos for both directions.
   */
  @POST("families/{family_id}/albums/{album_id}/photos/remove") suspend fun removeAlbumPhotos(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Path("album_id") albumId: String, @Body body: AddAlbumPhotosRequest): RemoveAlbumPhotosResponse
  /**
   * Several person ids travel as a single query value, so any joining of ids happens before this
   * call.
   */
  @GET("families/{family_id}/albums/{album_id}/person-filter") suspend fun filterFamilyAlbumByPersons(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Path("album_id") albumId: String, @Query("person_ids") personIds: String): AlbumPersonFilterResponse
  /**
   * The presentation group id is a Long here, unlike the String group ids of the groups/ routes;
   * Retrofit inserts its decimal text into the path.
   */
  @GET("families/{family_id}/albums/{album_id}/presentation-groups/{group_id}/members") suspend fun listFamilyPresentationGroupMembers(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Path("album_id") albumId: String, @Path("group_id") groupId: Long): PresentationGroupMembersResponse
  /**
   * PATCH on the same presentation-group path whose members listFamilyPresentationGroupMembers
   * reads.
   */
  @PATCH("families/{family_id}/albums/{album_id}/presentation-groups/{group_id}") suspend fun patchFamilyPresentationGroup(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Path("album_id") albumId: String, @Path("group_id") groupId: Long, @Body body: PatchPresentationGroupRequest): PatchPresentationGroupResponse
  /**
   * The image is passed as a raw OkHttp RequestBody, so its bytes and Content-Type come from the
   * body the caller builds, not from the JSON converter. Null optional headers and queries are
   * omitted, and Booleans go out as "true" or "false". Because parentJobId has a default and sits
   * before required parameters, callers name the later arguments. Sending the same Idempotency-Key
   * value again reuses the key, so a retry should pass the key of the first attempt.
   */
  @POST("families/{family_id}/restoration-jobs") suspend fun createRestorationToolJob(
      @Header("Authorization") authorization: String,
      @Header("X-Scan-Id") scanId: String,
      @Header("Idempotency-Key") idempotencyKey: String,
      @Header("X-Parent-Job-Id") parentJobId: String? = null,
      @Path("family_id") familyId: String,
      @Query("tool") tool: String,
      @Query("force_colorize") forceColorize: Boolean,
      @Query("print_size") printSize: String,
      @Query("filename") filename: String,
      @Query("preserve_warmth") preserveWarmth: Boolean? = null,
      @Query("face_mode") faceMode: String? = null,
      @Query("upscale_factor") upscaleFactor: Int? = null,
      @Body body: RequestBody,
  ): RestorationJobDto
  /**
   * Polls the job created by createRestorationToolJob, using the job id from its
   * RestorationJobDto.
   */
  @GET("families/{family_id}/restoration-jobs/{job_id}") suspend fun getRestorationJob(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Path("job_id") jobId: String): RestorationJobDto
  /**
   * Cancel returns the same RestorationJobDto type as polling, so the caller can read the job's
   * post-cancel state directly.
   */
  @POST("families/{family_id}/restoration-jobs/{job_id}/cancel") suspend fun cancelRestorationJob(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Path("job_id") jobId: String): RestorationJobDto
  /**
   * Album-id-only route with no family in the path; it returns the updated AlbumDto.
   */
  @PATCH("albums/{album_id}") suspend fun updateAlbum(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: UpdateAlbumRequest): AlbumDto
  /**
   * Sets the cover with PUT and returns the whole updated AlbumDto.
   */
  @PUT("albums/{album_id}/cover") suspend fun setAlbumCover(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: SetAlbumCoverRequest): AlbumDto
  /**
   * Family-scoped delete; deleteAlbumById below deletes through the album-only path. Neither reads
   * a response body.
   */
  @DELETE("families/{family_id}/albums/{album_id}") suspend fun deleteAlbum(@Header("Authorization") authorization: String, @Path("family_id") familyId: String, @Path("album_id") albumId: String)
  @GET suspend fun downloadAuthorized(@Url url: String, @Header("Authorization") authorization: String): ResponseBody
  /**
   * Lists print intents for one family.
   */
  @GET("families/{family_id}/print-intents") suspend fun listPrintIntents(@Header("Authorization") authorization: String, @Path("family_id") familyId: String): PrintIntentListResponse
  /**
   * Family-scoped order listing, separate from the billing orders further down.
   */
  @GET("families/{family_id}/orders") suspend fun listOrders(@Header("Authorization") authorization: String, @Path("family_id") familyId: String): PrintOrderListResponse

  /**
   * Lists the user's feedback threads; their ids feed fetchFeedbackThread and postFeedbackMessage.
   */
  @GET("feedback") suspend fun listFeedback(@Header("Authorization") authorization: String): FeedbackListResponse
  /**
   * Loads one feedback thread with its details.
   */
  @GET("feedback/{feedback_id}") suspend fun fetchFeedbackThread(@Header("Authorization") authorization: String, @Path("feedback_id") feedbackId: String): FeedbackThreadDetailDto
  /**
   * Opens a new thread; no body is read back, so the new thread shows up only through a later
   * listFeedback.
   */
  @POST("feedback") suspend fun submitFeedback(@Header("Authorization") authorization: String, @Body body: FeedbackRequest)
  /**
   * Appends a message to an existing thread and discards the response body.
   */
  @POST("feedback/{feedback_id}/messages") suspend fun postFeedbackMessage(@Header("Authorization") authorization: String, @Path("feedback_id") feedbackId: String, @Body body: FeedbackMessageRequest)

  /**
   * Registers a push token; no response body is read.
   */
  @POST("devices/push-token") suspend fun registerPushToken(@Header("Authorization") authorization: String, @Body body: RegisterPushTokenRequest)
  @HTTP(method = "DELETE", path = "devices/push-token", hasBody = true) suspend fun deletePushToken(@Header("Authorization") authorization: String, @Body body: DeletePushTokenRequest)

  /**
   * GET, POST and DELETE share me/deletion to read, request and cancel account deletion, each with
   * its own response type.
   */
  @GET("me/deletion") suspend fun fetchDeletionStatus(@Header("Authorization") authorization: String): AccountDeletionStatusDto
  /**
   * Requesting deletion sends a body; cancellation below sends none.
   */
  @POST("me/deletion") suspend fun requestAccountDeletion(@Header("Authorization") authorization: String, @Body body: AccountDeletionRequestBody): AccountDeletionRequestResponse
  /**
   * Cancels a pending account deletion.
   */
  @DELETE("me/deletion") suspend fun cancelAccountDeletion(@Header("Authorization") authorization: String): AccountDeletionCancelResponse
  /**
   * Creates an export job with no body. fetchExportJob polls it by the job id this call returns.
   */
  @POST("me/export") suspend fun createExportJob(@Header("Authorization") authorization: String): ExportJobCreateResponse
  /**
   * Polls the export job started by createExportJob.
   */
  @GET("me/export/{job_id}") suspend fun fetchExportJob(@Header("Authorization") authorization: String, @Path("job_id") jobId: String): ExportJobStatusResponse

  /**
   * include_centroid is an Int, not a Boolean, and is omitted when null, so the default call sends
   * no query at all.
   */
  @GET("me/people") suspend fun listPeople(@Header("Authorization") authorization: String, @Query("include_centroid") includeCentroid: Int? = null): PeopleListResponse
  /**
   * Creates a person and returns its PersonDto.
   */
  @POST("me/people") suspend fun createPerson(@Header("Authorization") authorization: String, @Body body: CreatePersonRequest): PersonDto
  /**
   * Partial update of one person by id.
   */
  @PATCH("me/people/{person_id}") suspend fun updatePerson(@Header("Authorization") authorization: String, @Path("person_id") personId: String, @Body body: UpdatePersonRequest): PersonDto
  /**
   * Lists merge suggestions for people.
   */
  @GET("me/people/merge-suggestions") suspend fun mergeSuggestions(@Header("Authorization") authorization: String): MergeSuggestionListResponse
  /**
   * Dismisses a suggestion from mergeSuggestions; the suggestion is identified in the body.
   */
  @POST("me/people/merge-suggestions/dismiss") suspend fun dismissMergeSuggestion(@Header("Authorization") authorization: String, @Body body: DismissMergeSuggestionRequest)
  /**
   * Merges people; the people involved are given in the body, not the path.
   */
  @POST("me/people/merge") suspend fun mergePerson(@Header("Authorization") authorization: String, @Body body: MergePersonRequest)
  /**
   * Adding and removing a reaction use the same path and the same AlbumReactionRequest shape,
   * differing only by verb.
   */
  @POST("albums/{album_id}/reactions") suspend fun postAlbumReaction(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: AlbumReactionRequest): AlbumActionOkResponse
  @HTTP(method = "DELETE", path = "albums/{album_id}/reactions", hasBody = true) suspend fun deleteAlbumReaction(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: AlbumReactionRequest): AlbumActionOkResponse
  /**
   * Reads the album's reactions.
   */
  @GET("albums/{album_id}/reactions") suspend fun getAlbumReactions(@Header("Authorization") authorization: String, @Path("album_id") albumId: String): AlbumReactionsResponseDto
  /**
   * Album-scoped counterpart of uploadFingerprintBatch, with the same request and response types.
   */
  @POST("albums/{album_id}/contribute/fingerprints/batch") suspend fun contributeFingerprintBatch(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: FingerprintBatchRequest): FingerprintBatchResponse
  /**
   * Contributes photos to an album through the contribute sub-route, keeping the add and remove
   * response types of the owner routes.
   */
  @POST("albums/{album_id}/contribute/photos") suspend fun contributeAlbumPhotos(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: AddAlbumPhotosRequest): AddAlbumPhotosResponse
  /**
   * Removal for contributed photos, again reusing AddAlbumPhotosRequest as the payload.
   */
  @POST("albums/{album_id}/contribute/photos/remove") suspend fun contributeRemoveAlbumPhotos(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: AddAlbumPhotosRequest): RemoveAlbumPhotosResponse
  /**
   * Creates an album invite and returns AlbumInviteResponseDto.
   */
  @POST("albums/{album_id}/invites") suspend fun createAlbumInvite(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: CreateAlbumInviteRequest): AlbumInviteResponseDto
  /**
   * The revoke path carries only the album id, with no invite id.
   */
  @DELETE("albums/{album_id}/invites") suspend fun revokeAlbumInvite(@Header("Authorization") authorization: String, @Path("album_id") albumId: String): AlbumActionOkResponse
  /**
   * No album id appears in this path; the invite to accept is identified by the request body.
   */
  @POST("album-invites/accept") suspend fun acceptAlbumInvite(@Header("Authorization") authorization: String, @Body body: AcceptAlbumInviteRequest): AcceptAlbumInviteResponse
  /**
   * Lists album participants; their user ids feed the role and removal routes.
   */
  @GET("albums/{album_id}/participants") suspend fun getAlbumParticipants(@Header("Authorization") authorization: String, @Path("album_id") albumId: String): AlbumParticipantsResponseDto
  /**
   * Changes one participant's role, naming the participant by user_id in the path.
   */
  @PATCH("albums/{album_id}/participants/{user_id}/role") suspend fun setAlbumParticipantRole(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Path("user_id") userId: String, @Body body: SetParticipantRoleRequest): SetParticipantRoleResponse
  /**
   * Removes one participant from the album.
   */
  @DELETE("albums/{album_id}/participants/{user_id}") suspend fun removeAlbumParticipant(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Path("user_id") userId: String): AlbumActionOkResponse
  /**
   * Reads the album's group access; PUT and DELETE on group-access/{group_id} below edit one group
   * entry at a time.
   */
  @GET("albums/{album_id}/group-access") suspend fun getAlbumGroupAccess(@Header("Authorization") authorization: String, @Path("album_id") albumId: String): AlbumGroupAccessResponseDto
  /**
   * Writes access for one group and returns its own response type.
   */
  @PUT("albums/{album_id}/group-access/{group_id}") suspend fun setAlbumGroupAccess(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Path("group_id") groupId: String, @Body body: SetAlbumGroupAccessRequest): SetAlbumGroupAccessResponseDto
  /**
   * Removes the access of one group.
   */
  @DELETE("albums/{album_id}/group-access/{group_id}") suspend fun removeAlbumGroupAccess(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Path("group_id") groupId: String): AlbumActionOkResponse
  /**
   * Sends an explicit EmptyJsonBody object rather than no body.
   */
  @POST("albums/{album_id}/notify-group-share") suspend fun notifyGroupShare(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: EmptyJsonBody): NotifyShareResponseDto
  /**
   * Publishes the album's person tags.
   */
  @POST("albums/{album_id}/person-tags/publish") suspend fun publishAlbumPersonTags(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: PublishPersonTagsRequest): PublishPersonTagsResponse
  /**
   * Album-only delete, the counterpart of the family-scoped deleteAlbum.
   */
  @DELETE("albums/{album_id}") suspend fun deleteAlbumById(@Header("Authorization") authorization: String, @Path("album_id") albumId: String)
  /**
   * Leaves a shared album, again posting an explicit EmptyJsonBody.
   */
  @POST("albums/{album_id}/leave") suspend fun leaveSharedAlbum(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: EmptyJsonBody): AlbumActionOkResponse
  /**
   * Album-only counterpart of addAlbumPhotos, with the same request and response types.
   */
  @POST("albums/{album_id}/photos") suspend fun addAlbumPhotosById(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: AddAlbumPhotosRequest): AddAlbumPhotosResponse
  /**
   * Album-only removal, reusing AddAlbumPhotosRequest as the payload.
   */
  @POST("albums/{album_id}/photos/remove") suspend fun removeAlbumPhotosById(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: AddAlbumPhotosRequest): RemoveAlbumPhotosResponse
  /**
   * Same paging rules as listFamilyAlbumPhotos: a null cursor is omitted, limit defaults to 60,
   * and the trailing visibility argument must be named when defaults are skipped.
   */
  @GET("albums/{album_id}/photos") suspend fun listSharedAlbumPhotos(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Query("cursor") cursor: String? = null, @Query("limit") limit: Int = 60, @Query("visibility") visibility: String): AlbumPhotosPageDto
  /**
   * Album-only counterpart of getAlbumDetail, with visibility always sent.
   */
  @GET("albums/{album_id}") suspend fun getSharedAlbumDetail(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Query("visibility") visibility: String): AlbumDetailDto
  /**
   * Album-only counterpart of filterFamilyAlbumByPersons, where the ids are again joined into one
   * query value.
   */
  @GET("albums/{album_id}/person-filter") suspend fun filterSharedAlbumByPersons(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Query("person_ids") personIds: String): AlbumPersonFilterResponse
  /**
   * Album-only counterpart of listFamilyPresentationGroupMembers, with a Long group id.
   */
  @GET("albums/{album_id}/presentation-groups/{group_id}/members") suspend fun listPresentationGroupMembers(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Path("group_id") groupId: Long): PresentationGroupMembersResponse
  /**
   * Album-only counterpart of patchFamilyPresentationGroup.
   */
  @PATCH("albums/{album_id}/presentation-groups/{group_id}") suspend fun patchPresentationGroup(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Path("group_id") groupId: Long, @Body body: PatchPresentationGroupRequest): PatchPresentationGroupResponse
  /**
   * GET, PUT and DELETE on one description path, plus a generate sub-route; each returns its own
   * response type.
   */
  @GET("albums/{album_id}/description") suspend fun getAlbumDescription(@Header("Authorization") authorization: String, @Path("album_id") albumId: String): AlbumDescriptionGetResponse
  /**
   * Writes the album description.
   */
  @PUT("albums/{album_id}/description") suspend fun putAlbumDescription(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: AlbumDescriptionPutRequest): AlbumDescriptionPutResponse
  /**
   * Deletes the album description.
   */
  @DELETE("albums/{album_id}/description") suspend fun deleteAlbumDescription(@Header("Authorization") authorization: String, @Path("album_id") albumId: String): AlbumActionOkResponse
  /**
   * Generate is a separate POST, and its result type differs from the stored description read by
   * getAlbumDescription.
   */
  @POST("albums/{album_id}/description/generate") suspend fun generateAlbumDescription(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: AlbumDescriptionGenerateRequest): AlbumDescriptionGenerateResponse
  /**
   * Reads the album's sharing status.
   */
  @GET("albums/{album_id}/sharing") suspend fun getAlbumSharingStatus(@Header("Authorization") authorization: String, @Path("album_id") albumId: String): AlbumSharingStatusDto
  /**
   * Creates an MP share for the album.
   */
  @POST("albums/{album_id}/mp-share") suspend fun createAlbumMpShare(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: CreateMpShareRequest): MpShareResponseDto
  /**
   * Family counterpart of notifyGroupShare, with the same EmptyJsonBody and response type.
   */
  @POST("albums/{album_id}/notify-family-share") suspend fun notifyFamilyShare(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: EmptyJsonBody): NotifyShareResponseDto
  /**
   * Reads the overall cloud storage detail; the per-album breakdown comes from the next route.
   */
  @GET("me/cloud-storage") suspend fun getCloudStorageDetail(@Header("Authorization") authorization: String): CloudStorageDetailDto
  /**
   * Per-album breakdown of cloud storage.
   */
  @GET("me/cloud-storage/albums") suspend fun getCloudShareAlbumBreakdown(@Header("Authorization") authorization: String): CloudShareAlbumBreakdownResponseDto
  /**
   * Acts on one album from the breakdown above; the album id goes in the path and the body is
   * empty.
   */
  @POST("me/cloud-storage/albums/{album_id}/release-share-photos") suspend fun releaseCloudSharePhotosForAlbum(@Header("Authorization") authorization: String, @Path("album_id") albumId: String, @Body body: EmptyJsonBody): CloudShareAlbumReleaseResponseDto

  /**
   * Lists the user's own albums with the same AlbumListResponse type as listAlbums.
   */
  @GET("me/albums") suspend fun listMyAlbums(@Header("Authorization") authorization: String): AlbumListResponse
  /**
   * Creates an album without a family, reusing CreateAlbumRequest.
   */
  @POST("me/albums") suspend fun createMyAlbum(@Header("Authorization") authorization: String, @Body body: CreateAlbumRequest): AlbumDto
  /**
   * Lists albums shared with the user, again as an AlbumListResponse.
   */
  @GET("me/albums/shared") suspend fun listSharedAlbums(@Header("Authorization") authorization: String): AlbumListResponse
  /**
   * Cursor paging with a default limit of 500; a null cursor is omitted on the first page. The
   * name differs from the family variant below by a single letter, so check which one is called.
   */
  @GET("me/albums/my-memberships") suspend fun listMyAlbumsMemberships(
      @Header("Authorization") authorization: String,
      @Query("cursor") cursor: String? = null,
      @Query("limit") limit: Int = 500,
  ): AlbumMembershipsResponse
  /**
   * Family-scoped variant of listMyAlbumsMemberships with the same paging defaults.
   */
  @GET("families/{family_id}/albums/my-memberships") suspend fun listMyAlbumMemberships(
      @Header("Authorization") authorization: String,
      @Path("family_id") familyId: String,
      @Query("cursor") cursor: String? = null,
      @Query("limit") limit: Int = 500,
  ): AlbumMembershipsResponse
  /**
   * User-scoped counterpart of checkAlbumMembership, with the same request and response types.
   */
  @POST("me/albums/membership") suspend fun checkMyAlbumMembership(@Header("Authorization") authorization: String, @Body body: CheckAlbumMembershipRequest): CheckAlbumMembershipResponse

  /**
   * Reads the billing entitlement.
   */
  @GET("billing/entitlement") suspend fun getBillingEntitlement(@Header("Authorization") authorization: String): EntitlementResponseDto
  /**
   * Reads the credit balance.
   */
  @GET("billing/credit") suspend fun getBillingCredit(@Header("Authorization") authorization: String): CreditBalanceResponseDto
  /**
   * Reads the billing configuration.
   */
  @GET("billing/config") suspend fun getBillingConfig(@Header("Authorization") authorization: String): BillingConfigResponseDto
  /**
   * The subscription, recharge and restore-pack orders all send CreateBillingOrderBody and differ
   * only by route and response type. Their order numbers are then polled with getBillingOrder.
   */
  @POST("billing/subscription/orders") suspend fun createSubscriptionOrder(@Header("Authorization") authorization: String, @Body body: CreateBillingOrderBody): SubscriptionOrderResponseDto
  /**
   * Both tier and period are non-null, so both are always sent.
   */
  @GET("billing/subscription/quote") suspend fun getSubscriptionUpgradeQuote(@Header("Authorization") authorization: String, @Query("tier") tier: String, @Query("period") period: String): SubscriptionUpgradeQuoteDto
  /**
   * Creates a recharge order, using the shared CreateBillingOrderBody.
   */
  @POST("billing/recharge/orders") suspend fun createRechargeOrder(@Header("Authorization") authorization: String, @Body body: CreateBillingOrderBody): RechargeOrderResponseDto
  /**
   * Creates a restore-pack order, using the shared CreateBillingOrderBody.
   */
  @POST("billing/restore-pack/orders") suspend fun createRestorePackOrder(@Header("Authorization") authorization: String, @Body body: CreateBillingOrderBody): RestorePackOrderResponseDto
  /**
   * Polls any of the three order kinds by the order number its create call returned.
   */
  @GET("billing/orders/{order_no}") suspend fun getBillingOrder(@Header("Authorization") authorization: String, @Path("order_no") orderNo: String): BillingOrderStatusDto

  /**
   * The user's own wishlists live under me/wishlists, while public ones viewed by others live
   * under wishlists/{wishlist_id}.
   */
  @GET("me/wishlists") suspend fun listMyWishlists(@Header("Authorization") authorization: String): WishlistListResponse
  /**
   * Creates a wishlist with WishlistWriteRequest, the same type updateWishlist sends.
   */
  @POST("me/wishlists") suspend fun createWishlist(@Header("Authorization") authorization: String, @Body body: WishlistWriteRequest): WishlistSummaryDto
  /**
   * Offset paging rather than a cursor. Null q and category are omitted, and limit and offset
   * default to 20 and 0, so the third page is offset = 40.
   */
  @GET("me/wishlists/discover") suspend fun discoverWishlists(@Header("Authorization") authorization: String, @Query("q") query: String? = null, @Query("category") category: String? = null, @Query("limit") limit: Int = 20, @Query("offset") offset: Int = 0): WishlistListResponse
  /**
   * Lists wishlists the user follows.
   */
  @GET("me/wishlists/followed") suspend fun listFollowedWishlists(@Header("Authorization") authorization: String): WishlistListResponse
  /**
   * Reads one of the user's own wishlists.
   */
  @GET("me/wishlists/{wishlist_id}") suspend fun getMyWishlist(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String): WishlistDetailDto
  /**
   * PATCH with the same WishlistWriteRequest type used for creation.
   */
  @PATCH("me/wishlists/{wishlist_id}") suspend fun updateWishlist(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: WishlistWriteRequest): WishlistSummaryDto
  /**
   * Changes visibility through a dedicated PUT sub-route rather than through updateWishlist.
   */
  @PUT("me/wishlists/{wishlist_id}/visibility") suspend fun setWishlistVisibility(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: WishlistVisibilityRequest): WishlistSummaryDto
  /**
   * Reads the wishlist's covers.
   */
  @GET("me/wishlists/{wishlist_id}/covers") suspend fun listWishlistCovers(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String): WishlistCoverListResponse
  /**
   * PUT replaces the cover set in the given order and returns the resulting list.
   */
  @PUT("me/wishlists/{wishlist_id}/covers") suspend fun replaceWishlistCovers(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: WishlistCoverOrderRequest): WishlistCoverListResponse
  /**
   * First step of a cover upload. completeWishlistCoverUpload finishes it; the transfer in between
   * goes through none of these methods.
   */
  @POST("me/wishlists/{wishlist_id}/covers/upload-init") suspend fun initWishlistCoverUpload(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: WishlistCoverUploadInitRequest): WishlistCoverUploadInitResponse
  /**
   * Completes the cover upload begun by initWishlistCoverUpload.
   */
  @POST("me/wishlists/{wishlist_id}/covers/upload-complete") suspend fun completeWishlistCoverUpload(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: WishlistCoverUploadCompleteRequest): WishlistCoverDto
  /**
   * Requests an AI draft for a wishlist.
   */
  @POST("me/wishlists/ai-draft") suspend fun generateWishlistAiDraft(@Header("Authorization") authorization: String, @Body body: WishlistAiDraftRequest): WishlistAiDraftResponse
  /**
   * Requests place suggestions for a wishlist.
   */
  @POST("me/wishlist-place-suggestions") suspend fun wishlistPlaceSuggestions(@Header("Authorization") authorization: String, @Body body: WishlistPlaceSuggestionsRequest): WishlistPlaceSuggestionsResponse
  /**
   * Previews a route from the body, without a wishlist id; getMyWishlistRoute returns the same
   * WishlistRouteDto for a saved wishlist.
   */
  @POST("me/wishlist-route/preview") suspend fun previewWishlistRoute(@Header("Authorization") authorization: String, @Body body: WishlistRoutePreviewRequest): WishlistRouteDto
  /**
   * Batch place operation for wishlists.
   */
  @POST("me/wishlists/places-batch") suspend fun wishlistPlacesBatch(@Header("Authorization") authorization: String, @Body body: WishlistPlacesBatchRequest): WishlistPlacesBatchResponse
  /**
   * Records a city signal.
   */
  @POST("me/wishlist-city-signals") suspend fun recordWishlistCitySignal(@Header("Authorization") authorization: String, @Body body: WishlistCitySignalRequest): WishlistStatusResponse
  /**
   * detach_followers is omitted when null, so the plain call sends only the path.
   */
  @DELETE("me/wishlists/{wishlist_id}") suspend fun deleteWishlist(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Query("detach_followers") detachFollowers: Int? = null): WishlistOkResponse
  /**
   * Adds a place to a wishlist.
   */
  @POST("me/wishlists/{wishlist_id}/places") suspend fun addWishlistPlace(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: WishlistPlaceWriteRequest): WishlistPlaceDto
  /**
   * Removes a place from a wishlist.
   */
  @DELETE("me/wishlists/{wishlist_id}/places/{place_id}") suspend fun deleteWishlistPlace(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Path("place_id") placeId: String): WishlistOkResponse
  /**
   * Edits the place blurb with PATCH on the place path, returning the updated WishlistPlaceDto.
   */
  @PATCH("me/wishlists/{wishlist_id}/places/{place_id}") suspend fun updateWishlistPlaceBlurb(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Path("place_id") placeId: String, @Body body: WishlistBlurbRequest): WishlistPlaceDto
  /**
   * Check-in is a POST on the place's visit path; uncheckWishlistPlace removes it with DELETE on
   * the same path.
   */
  @POST("me/wishlists/{wishlist_id}/places/{place_id}/visit") suspend fun checkInWishlistPlace(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Path("place_id") placeId: String, @Body body: WishlistVisitRequest): WishlistVisitResponse
  /**
   * Removes the check-in that checkInWishlistPlace added.
   */
  @DELETE("me/wishlists/{wishlist_id}/places/{place_id}/visit") suspend fun uncheckWishlistPlace(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Path("place_id") placeId: String): WishlistOkResponse
  /**
   * Reads the route of one of the user's own wishlists.
   */
  @GET("me/wishlists/{wishlist_id}/route") suspend fun getMyWishlistRoute(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String): WishlistRouteDto
  /**
   * Reorders places with PUT, sending the new order in the body.
   */
  @PUT("me/wishlists/{wishlist_id}/places/reorder") suspend fun reorderWishlistPlaces(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: WishlistReorderRequest): WishlistOkResponse
  /**
   * Follow and unfollow are separate POSTs with empty bodies, and both return
   * WishlistFollowResponse.
   */
  @POST("wishlists/{wishlist_id}/follow") suspend fun followWishlist(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: EmptyJsonBody): WishlistFollowResponse
  /**
   * Undoes followWishlist on the same wishlist.
   */
  @POST("wishlists/{wishlist_id}/unfollow") suspend fun unfollowWishlist(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: EmptyJsonBody): WishlistFollowResponse
  /**
   * Copies a public wishlist and returns the new copy's summary.
   */
  @POST("wishlists/{wishlist_id}/copy") suspend fun copyWishlist(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: EmptyJsonBody): WishlistSummaryDto
  /**
   * Reports a wishlist with WishlistReportRequest, the same type reportPoiUgc sends.
   */
  @POST("wishlists/{wishlist_id}/report") suspend fun reportWishlist(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Body body: WishlistReportRequest): WishlistOkResponse
  /**
   * count_view is a non-null Int, so it is always sent, as 1 unless the caller passes another
   * value.
   */
  @GET("wishlists/{wishlist_id}") suspend fun getPublicWishlist(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String, @Query("count_view") countView: Int = 1): WishlistDetailDto
  /**
   * Reads the route of a public wishlist.
   */
  @GET("wishlists/{wishlist_id}/route") suspend fun getPublicWishlistRoute(@Header("Authorization") authorization: String, @Path("wishlist_id") wishlistId: String): WishlistRouteDto

  /**
   * Every parameter is required, so a lookup always carries a query text and a coordinate.
   */
  @GET("poi/resolve") suspend fun resolvePoi(@Header("Authorization") authorization: String, @Query("q") query: String, @Query("lat") lat: Double, @Query("lng") lng: Double): POIResolveResponse
  /**
   * Every filter is nullable and dropped when null. A text-only search with lat, lng and radius
   * null sends just q.
   */
  @GET("poi/search") suspend fun searchPOIs(@Header("Authorization") authorization: String, @Query("lat") lat: Double?, @Query("lng") lng: Double?, @Query("q") query: String?, @Query("radius") radius: Int?): POISearchResponse
  /**
   * Catalog search takes only a query text and returns the same POISearchResponse type.
   */
  @GET("poi/catalog/search") suspend fun searchCatalogPOIs(@Header("Authorization") authorization: String, @Query("q") query: String): POISearchResponse

  /**
   * POST to the user's single review path for a POI, so writing again targets the same review;
   * deletePoiReview uses that path with DELETE.
   */
  @POST("me/pois/{poi_id}/review") suspend fun upsertPoiReview(@Header("Authorization") authorization: String, @Path("poi_id") poiId: String, @Body body: WishlistPoiReviewWriteRequest): WishlistPoiReviewDto
  /**
   * limit and offset have no defaults here, unlike listMyPoiReviews, whose defaults are 50 and 0.
   */
  @GET("pois/{poi_id}/reviews") suspend fun listPoiReviews(@Header("Authorization") authorization: String, @Path("poi_id") poiId: String, @Query("limit") limit: Int, @Query("offset") offset: Int): WishlistPoiReviewListResponse
  /**
   * Lists the user's own POI reviews with default paging.
   */
  @GET("me/poi-reviews") suspend fun listMyPoiReviews(@Header("Authorization") authorization: String, @Query("limit") limit: Int = 50, @Query("offset") offset: Int = 0): MyPoiReviewListResponse
  /**
   * Listing is done by POST, so the POI selection travels in the body rather than the query.
   */
  @POST("pois/community") suspend fun listPoiCommunity(@Header("Authorization") authorization: String, @Body body: WishlistPoiCommunityRequest): WishlistPoiCommunityResponse
  /**
   * The UGC item is addressed by a type and an id in the path, both URL-encoded.
   */
  @POST("pois/ugc/{target_type}/{target_id}/report") suspend fun reportPoiUgc(@Header("Authorization") authorization: String, @Path("target_type") targetType: String, @Path("target_id") targetId: String, @Body body: WishlistReportRequest): PoiUgcReportResponse
  /**
   * Generates a caption for a POI review.
   */
  @POST("social/caption/v2") suspend fun generatePoiReviewCaption(@Header("Authorization") authorization: String, @Body body: PoiReviewCaptionRequest): PoiReviewCaptionResponse
  /**
   * Reads the caption quota.
   */
  @GET("social/caption/quota") suspend fun getCaptionQuota(@Header("Authorization") authorization: String): CaptionQuotaResponseDto
  /**
   * First step of POI media upload. completePoiMediaUpload finishes it with the same poi id.
   */
  @POST("me/pois/{poi_id}/media/upload-init") suspend fun initPoiMediaUpload(@Header("Authorization") authorization: String, @Path("poi_id") poiId: String, @Body body: WishlistPoiMediaInitRequest): BlobUploadInitResponse
  /**
   * Completes the POI media upload begun by initPoiMediaUpload.
   */
  @POST("me/pois/{poi_id}/media/upload-complete") suspend fun completePoiMediaUpload(@Header("Authorization") authorization: String, @Path("poi_id") poiId: String, @Body body: WishlistPoiMediaCompleteRequest): WishlistPoiImageDto
  /**
   * Deletes the user's review of a POI.
   */
  @DELETE("me/pois/{poi_id}/review") suspend fun deletePoiReview(@Header("Authorization") authorization: String, @Path("poi_id") poiId: String)
  /**
   * Deletes by poi id alone, with no media id in the path.
   */
  @DELETE("me/pois/{poi_id}/media") suspend fun deletePoiMedia(@Header("Authorization") authorization: String, @Path("poi_id") poiId: String)
  /**
   * Check-in on a POI under me/, separate from the wishlist-place visit route.
   */
  @POST("me/pois/{poi_id}/visit") suspend fun checkInMyCityPlace(@Header("Authorization") authorization: String, @Path("poi_id") poiId: String, @Body body: EmptyJsonBody): MyCityVisitResponse
  /**
   * Search and catalog return the same response type.
   */
  @GET("hotel-history/search") suspend fun searchHotelHistory(@Header("Authorization") authorization: String, @Query("q") query: String): HotelHistorySearchResponse
  /**
   * Hotel history catalog, returned as a HotelHistorySearchResponse like search.
   */
  @GET("hotel-history/catalog") suspend fun hotelHistoryCatalog(@Header("Authorization") authorization: String): HotelHistorySearchResponse
  /**
   * Create and edit share HotelStayWriteRequest and both return the stored HotelStayRecord.
   */
  @POST("me/hotel-stays") suspend fun createHotelStay(@Header("Authorization") authorization: String, @Body body: HotelStayWriteRequest): HotelStayRecord
  /**
   * The cursor is non-null, unlike the other cursors here, so every call, the first page included,
   * must pass a value.
   */
  @GET("me/hotel-stays") suspend fun listHotelStays(@Header("Authorization") authorization: String, @Query("cursor") cursor: String): HotelStayListResponse
  /**
   * Edits one stay by id with PATCH.
   */
  @PATCH("me/hotel-stays/{stay_id}") suspend fun editHotelStay(@Header("Authorization") authorization: String, @Path("stay_id") id: String, @Body body: HotelStayWriteRequest): HotelStayRecord
  /**
   * Besides the stay id in the path, user_id goes out as a query parameter.
   */
  @DELETE("me/hotel-stays/{stay_id}") suspend fun deleteHotelStay(@Header("Authorization") authorization: String, @Path("stay_id") id: String, @Query("user_id") userId: String): WishlistOkResponse

  /**
   * Returns Response<Unit>, so a non-2xx status does not throw; the caller reads isSuccessful
   * instead. Network failures still throw.
   */
  @POST("me/app-open") suspend fun reportAppOpen(@Header("Authorization") authorization: String, @Body body: EmptyJsonBody): Response<Unit>

  /**
   * Takes no Authorization parameter and no arguments at all.
   */
  @GET("app/config") suspend fun getAppConfig(): AppConfigDto
  /**
   * The static header is sent together with the per-call Authorization header, and Retrofit adds
   * both.
   */
  @Headers("X-SysaTra-Bound-Authorization: 1")
  @GET("album-auto-collect-settings") suspend fun listEventAlbumDateRules(
      @Header("Authorization") authorization: String,
  ): EventAlbumDateRuleList
  @Headers("X-SysaTra-Bound-Authorization: 1")
  @PUT("album-auto-collect-settings/{albumId}") suspend fun putEventAlbumDateRule(
      @Header("Authorization") authorization: String,
      @Path("albumId") albumId: String,
      @Body body: EventAlbumDateRuleWrite,
  ): EventAlbumDateRule

  /**
   * Single-coordinate lookup; searchRegeoBatch sends many at once in a body.
   */
  @GET("poi/regeo") suspend fun searchRegeo(@Header("Authorization") authorization: String, @Query("lat") lat: Double, @Query("lng") lng: Double): RegeoSearchResponse
  /**
   * Batch counterpart of searchRegeo.
   */
  @POST("poi/regeo/batch") suspend fun searchRegeoBatch(@Header("Authorization") authorization: String, @Body body: RegeoBatchRequest): RegeoBatchResponse

  /**
   * Resolves POI identities in a batch.
   */
  @POST("poi/identity") suspend fun resolvePoiIdentities(@Header("Authorization") authorization: String, @Body body: PoiIdentityRequest): PoiIdentityResponse
  /**
   * group is required, while cursor and category are omitted when null; limit defaults to 50.
   */
  @GET("me/city-maps/cities/{city_id}/places") suspend fun myCityPlaces(@Header("Authorization") authorization: String, @Path("city_id") cityId: String, @Query("group") group: String, @Query("cursor") cursor: String? = null, @Query("category") category: String? = null, @Query("limit") limit: Int = 50): MyCityPlacesResponse
  /**
   * Lists the user's cities.
   */
  @GET("me/city-maps/cities") suspend fun myCities(@Header("Authorization") authorization: String): MyCityListResponse
  /**
   * Null category and bbox are omitted, and limit defaults to 40.
   */
  @GET("me/city-maps/cities/{city_id}") suspend fun myCityDetail(@Header("Authorization") authorization: String, @Path("city_id") cityId: String, @Query("category") category: String? = null, @Query("bbox") bbox: String? = null, @Query("limit") limit: Int = 40): MyCityDetailDto
  /**
   * Unlocks a city by location, with the location sent in the body.
   */
  @POST("me/city-maps/unlock/location") suspend fun unlockMyCityByLocation(@Header("Authorization") authorization: String, @Body body: MyCityLocationUnlockRequest): MyCityLocationUnlockResponse
  /**
   * city_id is omitted when null, so the call can be made without a city.
   */
  @GET("me/city-maps/guess-link") suspend fun myCityGuessLink(@Header("Authorization") authorization: String, @Query("city_id") cityId: String? = null): MyCityGuessLinkResponse
  /**
   * Save and unsave share a path root and both return MyCitySaveResponse; the unsave path adds the
   * poi id.
   */
  @POST("me/city-maps/cities/{city_id}/saves") suspend fun saveMyCityPlace(@Header("Authorization") authorization: String, @Path("city_id") cityId: String, @Body body: MyCitySaveRequest): MyCitySaveResponse
  /**
   * Undoes saveMyCityPlace for one POI.
   */
  @DELETE("me/city-maps/cities/{city_id}/saves/{poi_id}") suspend fun unsaveMyCityPlace(@Header("Authorization") authorization: String, @Path("city_id") cityId: String, @Path("poi_id") poiId: String): MyCitySaveResponse

  /**
   * Applies scene mutations.
   */
  @POST("scene-mutations") suspend fun applySceneMutations(@Header("Authorization") authorization: String, @Body body: ApplySceneMutationsRequest): ApplySceneMutationsResponse

  /**
   * Lists shipping addresses.
   */
  @GET("me/addresses") suspend fun listAddresses(@Header("Authorization") authorization: String): ShippingAddressListResponse
  /**
   * Create and update share ShippingAddressRequest and return the stored address.
   */
  @POST("me/addresses") suspend fun createAddress(@Header("Authorization") authorization: String, @Body body: ShippingAddressRequest): ShippingAddressDto
  /**
   * Updates one address by id.
   */
  @PATCH("me/addresses/{address_id}") suspend fun updateAddress(@Header("Authorization") authorization: String, @Path("address_id") addressId: String, @Body body: ShippingAddressRequest): ShippingAddressDto
  /**
   * Deletes an address; no response body is read.
   */
  @DELETE("me/addresses/{address_id}") suspend fun deleteAddress(@Header("Authorization") authorization: String, @Path("address_id") addressId: String)
  /**
   * Marks the default with a body-less POST and returns the updated address.
   */
  @POST("me/addresses/{address_id}/default") suspend fun setDefaultAddress(@Header("Authorization") authorization: String, @Path("address_id") addressId: String): ShippingAddressDto

  /**
   * Creates an original request and returns its OriginalRequestDto.
   */
  @POST("original-requests") suspend fun createOriginalRequest(@Header("Authorization") authorization: String, @Body body: CreateOriginalRequestBody): OriginalRequestDto
  /**
   * role is required on every call, while null status and cursor are omitted, so the first page
   * sends only role.
   */
  @GET("original-requests") suspend fun listOriginalRequests(
      @Header("Authorization") authorization: String,
      @Query("role") role: String,
      @Query("status") status: String? = null,
      @Query("cursor") cursor: String? = null,
  ): OriginalRequestListResponse
  /**
   * Reads the download URLs for one request; the URLs could then be fetched with
   * downloadAuthorized.
   */
  @GET("original-requests/{id}/download-urls") suspend fun getOriginalDownloadUrls(@Header("Authorization") authorization: String, @Path("id") requestId: String): OriginalDownloadUrlsResponse
  /**
   * Respond and cancel both return the updated OriginalRequestDto.
   */
  @PATCH("original-requests/{id}/respond") suspend fun respondOriginalRequest(@Header("Authorization") authorization: String, @Path("id") requestId: String, @Body body: RespondOriginalRequestBody): OriginalRequestDto
  /**
   * Cancels a request with DELETE.
   */
  @DELETE("original-requests/{id}") suspend fun cancelOriginalRequest(@Header("Authorization") authorization: String, @Path("id") requestId: String): OriginalRequestDto
  /**
   * Lists the photographer's original uploads.
   */
  @GET("me/original-uploads") suspend fun listPhotographerOriginalUploads(@Header("Authorization") authorization: String): PhotographerOriginalUploadListResponse
  /**
   * Marks one photo of a request unfulfillable with a POST and an empty body.
   */
  @POST("original-requests/{id}/uploads/{photo_id}/unfulfillable") suspend fun markOriginalUploadUnfulfillable(@Header("Authorization") authorization: String, @Path("id") requestId: String, @Path("photo_id") photoId: String, @Body body: EmptyJsonBody): OriginalUploadResponseDto
  /**
   * Revokes a whole upload by request id.
   */
  @POST("me/original-uploads/{request_id}/revoke") suspend fun revokePhotographerOriginalUpload(@Header("Authorization") authorization: String, @Path("request_id") requestId: String, @Body body: EmptyJsonBody): PhotographerOriginalUploadRevokeResponseDto
  /**
   * Revokes one photo rather than the whole upload.
   */
  @DELETE("me/original-uploads/{request_id}/photos/{photo_id}") suspend fun revokePhotographerOriginalUploadPhoto(@Header("Authorization") authorization: String, @Path("request_id") requestId: String, @Path("photo_id") photoId: String): PhotographerOriginalUploadPhotoRevokeResponseDto
}
