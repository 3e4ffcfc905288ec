/*
 * Holds the whole screen state of an album detail view in one immutable data class whose
 * constructor is internal, so only this module can build it; being a data class, it also offers
 * copy for changing single fields. Loaded album and photo data sit next to flags for sheets,
 * banners, loading, in-progress saves and per-area errors. The body adds derived properties that
 * recompute on every read and cache nothing, so each reflects only the instance it is read from.
 * Most of them pass album and a few flags to policy helpers, while some count or test the photo
 * lists directly.
 */
package com.sysatra.feature.albums

import android.graphics.Bitmap
import com.sysatra.core.model.AlbumDescriptionMetaDto
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumGroupAccessGrantDto
import com.sysatra.core.model.AlbumSharingStatusDto
import com.sysatra.core.model.GroupSummaryDto
import com.sysatra.core.model.SmartAlbumRule
import com.sysatra.core.model.canModerateAlbum
import com.sysatra.core.model.hasGroupAudience
import com.sysatra.feature.common.MediaStoreAlbumSummary
import com.sysatra.feature.mosaic.domain.MosaicComposePresentation
import com.sysatra.feature.mosaic.domain.MosaicExpandPrompt
import com.sysatra.feature.shared.AlbumOriginalRequestPlanner
import com.sysatra.feature.shared.EventAlbumAutoCollectSettings

/**
 * Defaults describe a screen that has not loaded yet: isLoading, hasServerEntity, isNetworkOnline,
 * findMoreInitialReviewCompleted and hasExportReadPermission start true, and everything else
 * starts empty, false, zero or null, with requestOriginalScope set to "single". There are two
 * photo lists. photos is the list the grid checks use, and allPhotos is the full set. Derived
 * properties choose between them in different ways, so keep both lists filled consistently.
 * canAddGroupGrant is a nullable Boolean, so null is a third state separate from false.
 */
data class AlbumDetailUiState internal constructor(
    val album: AlbumDto? = null,
    val canContribute: Boolean = false,
    val showsAddPhotosEntry: Boolean = false,
    val showContributorNotice: Boolean = false,
    val personFilterOptions: List<AlbumPersonFilterOption> = emptyList(),
    val selectedPersonIds: Set<String> = emptySet(),
    val personFilterHits: Set<String> = emptySet(),
    val isPersonFilterLoading: Boolean = false,
    val photos: List<AlbumDetailPhotoItem> = emptyList(),
    val allPhotos: List<AlbumDetailPhotoItem> = emptyList(),
    val isLoading: Boolean = true,
    val needsServerSync: Boolean = false,
    val coverLocalAssetId: String? = null,
    val serverReloadCompleted: Boolean = false,
    val isPullRefreshing: Boolean = false,
    val error: AlbumsError? = null,
    val showPhotoViewer: Boolean = false,
    val viewerInitialPhotoId: Long = 0L,
    val viewerPhotos: List<AlbumDetailPhotoItem>? = null,
    val showDissolvePresentationConfirm: Boolean = false,
    val dissolveTargetGroupId: Long? = null,
    val isDissolvingPresentation: Boolean = false,
    val selectionState: AlbumDetailSelectionState = AlbumDetailSelectionState(),
    val sharedUnseenCount: Int = 0,
    val showNewPhotosOnly: Boolean = false,
    val newPhotosOnlyFingerprintIds: Set<String> = emptySet(),
    val aiBatch: AlbumDetailAiBatchPresentation? = null,
    val isJoiningAi: Boolean = false,
    val showAiReviewSheet: Boolean = false,
    val aiReviewRecords: List<AlbumAiReviewRecord> = emptyList(),
    val aiReviewSelectedIds: Set<String> = emptySet(),
    val isAiReviewSaving: Boolean = false,
    val aiReviewError: AlbumsError? = null,
    val sharedContributionBanner: AlbumDetailSharedContributionPresentation? = null,
    val showContributionReviewSheet: Boolean = false,
    val contributionReviewBatchId: String? = null,
    val contributionReviewEntries: List<SharedContributionReviewEntry> = emptyList(),
    val contributionReviewIndex: Int = 0,
    val contributionRemovedFingerprintIds: Set<String> = emptySet(),
    val isContributionReviewSaving: Boolean = false,
    val contributionReviewError: AlbumsError? = null,
    val showAddPhotosSheet: Boolean = false,
    val addPhotosSavedTick: AlbumAddPhotosSavedTick? = null,
    val showImportSheet: Boolean = false,
    val showFindMoreSheet: Boolean = false,
    val findMoreBannerLocalIds: Set<String> = emptySet(),
    /** 最近一次 Detail 内快速筛选是否已完成 */
    val findMoreInitialReviewCompleted: Boolean = true,
    /** Detail 内快速筛选提交失败 */
    val findMoreSubmitError: AlbumsError? = null,
    val showsSmartImportEntry: Boolean = false,
    val smartImportRule: SmartAlbumRule? = null,
    val lastImportCount: Int? = null,
    val isAddingPhotos: Boolean = false,
    val toast: AlbumsToast? = null,
    val isGridFullyHydrated: Boolean = false,
    val showsPresentationArrangingSubtitle: Boolean = false,
    /** 分享上传进度 */
    val shareUploadProgress: AlbumShareUploadProgress? = null,
    val showsWifiUploadWaitingBanner: Boolean = false,
    val showsShareCompleteBanner: Boolean = false,
    val isNetworkOnline: Boolean = true,
    val sortOrder: AlbumSortOrder = AlbumSortOrder.TakenAtNewest,
    /** 来源筛选 */
    val sourceFilter: AlbumPhotoSourceFilter = AlbumPhotoSourceFilter.All,
    val onlyPrintable: Boolean = false,
    val currentUserId: String? = null,
    val contributorDisplayNamesByUserId: Map<String, String> = emptyMap(),
    val showSharingSheet: Boolean = false,
    val isLocalOnlyPendingShell: Boolean = false,
    val isPendingCloudCreate: Boolean = false,
    val hasServerEntity: Boolean = true,
    val showLocalOnlyPromoteConfirm: Boolean = false,
    val sharingStatus: AlbumSharingStatusDto? = null,
    val inviteUrl: String? = null,
    val inviteToken: String? = null,
    val mpWxacodeBase64: String? = null,
    val mpUrlLink: String? = null,
    val isSharingLoading: Boolean = false,
    val isInviteActionInProgress: Boolean = false,
    val sharingError: AlbumsError? = null,
    /** 分享邀请海报预览位图 */
    val invitePosterPreview: Bitmap? = null,
    val showInvitePosterPreview: Boolean = false,
    val groupAccessGrants: List<AlbumGroupAccessGrantDto> = emptyList(),
    val shareFamilyGroupId: String? = null,
    val shareFamilyGroupName: String = "",
    val shareFamilyMemberCount: Int = 0,
    val shareOwnedCustomGroups: List<GroupSummaryDto> = emptyList(),
    val canAddGroupGrant: Boolean? = null,
    val isGroupAccessLoading: Boolean = false,
    val updatingGroupAccessGroupId: String? = null,
    val showSettingsSheet: Boolean = false,
    val showEventAutoCollectSettingsSheet: Boolean = false,
    val eventAutoCollectSettingsDraft: EventAlbumAutoCollectSettings? = null,
    val eventAutoCollectFirstSetup: Boolean = false,
    val eventAutoCollectSavedRuleValid: Boolean = false,
    val hasPersonShareRule: Boolean = false,
    val hasLocalAutoCollectSettings: Boolean = false,
    val eventAutoCollectEnabled: Boolean = false,
    val eventAutoCollectNamedPeople: List<PersonShareNamedPerson> = emptyList(),
    val eventAutoCollectMeConfigured: Boolean = false,
    val showInfoSheet: Boolean = false,
    val isSavingAlbumSettings: Boolean = false,
    val settingsError: AlbumsError? = null,
    val showDescriptionSheet: Boolean = false,
    val showDescriptionReadSheet: Boolean = false,
    val albumDescriptionText: String = "",
    val albumDescriptionMeta: AlbumDescriptionMetaDto? = null,
    val albumDescriptionUpdatedAt: String? = null,
    val descriptionTopPlaces: List<String> = emptyList(),
    val descriptionPersonas: List<AlbumDescriptionPersonaOption> = emptyList(),
    val descriptionActivePersonaId: String? = null,
    val hasAlbumDescription: Boolean = false,
    val isSavingAlbumDescription: Boolean = false,
    val descriptionError: AlbumsError? = null,
    val showMosaicSheet: Boolean = false,
    val mosaicExpandPrompt: MosaicExpandPrompt? = null,
    internal val mosaicPresentation: MosaicComposePresentation? = null,
    val pendingOriginalRequestCount: Int = 0,
    val showRequestOriginalSheet: Boolean = false,
    val requestOriginalPhotoIds: List<String> = emptyList(),
    val requestOriginalScope: String = "single",
    val requestOriginalTargets: List<AlbumOriginalRequestPlanner.PhotographerTarget> = emptyList(),
    val isSubmittingOriginalRequest: Boolean = false,
    val originalAccessEpoch: Long = 0L,
    val showExportSheet: Boolean = false,
    val exportPhase: AlbumExportPhase = AlbumExportPhase.Idle,
    val exportSystemAlbums: List<MediaStoreAlbumSummary> = emptyList(),
    val exportHighlightedExistingBucketId: String? = null,
    val hasExportReadPermission: Boolean = true,
    val printCounts: AlbumPrintCounts = AlbumPrintCounts(0, 0, false),
    val showAiRuleSheet: Boolean = false,
    /** `showAiRuleEditSheet` 为 edit 版 sheet 控制 */
    val showAiRuleEditSheet: Boolean = false,
    val smartRuleSummaryLines: List<AlbumRuleSummaryLine> = emptyList(),
    val isSmartRuleEnabled: Boolean = false,
    val smartRuleDescription: String = "",
    val pendingSuggestionCount: Int = 0,
    val isSavingSmartRule: Boolean = false,
    val isDrainingOriginals: Boolean = false,
    val isRollingAlbum: Boolean = false,
    val showSharePromotionConfirm: Boolean = false,
    /** Detail 上的 promote intent */
    val sharePromotionIntent: AlbumSharePromotionIntent? = null,
) {
    // The safe call gives null when album is null, and comparing with true turns that into false.
    // Sharing management therefore stays off until an album is loaded.
    val canManageSharing: Boolean
        get() = album?.canManageSharing() == true

    // Follows the same null-to-false rule as canManageSharing, so moderation is unavailable while
    // album is null.
    val canModerateAlbum: Boolean
        get() = album?.canModerateAlbum() == true

    // Both arguments are nullable and are null together whenever album is missing, so the banner
    // helper must accept nulls.
    val showsCloudStorageFrozenBanner: Boolean
        get() = CloudStorageFrozenBannerDerive.showsBanner(album?.visibility, album?.shareStorageState)

    /** 宫格真实渲染项数：有 uri 或 remoteThumbUrl 的项 */
    val displayedGridPhotoCount: Int
        get() = (if (showNewPhotosOnly) photos else allPhotos).count {
            // A photo counts when either its uri or its remoteThumbUrl is non-blank. Example:
            // items with uri "a", with uri "" and no thumb, and with thumb "t" count as 2. The
            // list counted is photos only while showNewPhotosOnly is set, and allPhotos otherwise.
            !it.uri.isNullOrBlank() || !it.remoteThumbUrl.isNullOrBlank()
        }

    // The upload-pending input is worked out first from the share progress and the Wi-Fi waiting
    // flag. The result then goes to showsBanner together with album, online state and the grid
    // count, so any change to those fields can flip this banner.
    val showsReceiverIncomingBanner: Boolean
        get() = AlbumReceiverIncomingBannerDerive.showsBanner(
            album = album,
            isOnline = isNetworkOnline,
            showsShareUploadPendingBanner = AlbumReceiverIncomingBannerDerive.showsShareUploadPendingBanner(
                progress = shareUploadProgress,
                showsWifiUploadWaitingBanner = showsWifiUploadWaitingBanner,
            ),
            displayedPhotoCount = displayedGridPhotoCount,
        )

    // Always equals canManageSharing, so the group access section appears exactly when sharing can
    // be managed.
    val showsGroupAccessSection: Boolean
        get() = canManageSharing
    // A missing album becomes an empty visibility string with no group audience, so the policy
    // sees the same inputs as for an album with neither.
    val showsRequestOriginalEntry: Boolean
        get() = AlbumDetailSelectionActionLogic.showsRequestOriginalEntry(
            visibility = album?.visibility.orEmpty(),
            hasGroupAudience = album?.hasGroupAudience() == true,
        )

    // myContributedPhotoCount() is evaluated on every read of this property, together with the
    // pending request count.
    val showsOriginalInboxEntry: Boolean
        get() = AlbumDetailMenuPolicy.showsOriginalInbox(
            visibility = album?.visibility.orEmpty(),
            hasGroupAudience = album?.hasGroupAudience() == true,
            pendingCount = pendingOriginalRequestCount,
            myContributedPhotoCount = myContributedPhotoCount(),
        )

    // hasOthersPhotos() is called on each read, so this entry follows the current photo data
    // rather than a stored value.
    val showsOriginalRequestMenuEntry: Boolean
        get() = AlbumDetailMenuPolicy.showsOriginalRequest(
            visibility = album?.visibility.orEmpty(),
            hasGroupAudience = album?.hasGroupAudience() == true,
            hasOthersPhotos = hasOthersPhotos(),
        )

    // Takes the same four inputs as showsSmartPicksInMenu; only the policy function differs.
    // showsMySmartRuleEntry ORs the two results.
    val showsSmartPicksInline: Boolean
        get() = AlbumDetailMenuPolicy.showsSmartPicksInline(
            album,
            canContribute,
            hasPersonShareRule,
            hasLocalAutoCollectSettings,
        )

    // Menu counterpart of showsSmartPicksInline, built from the same album and flags.
    val showsSmartPicksInMenu: Boolean
        get() = AlbumDetailMenuPolicy.showsSmartPicksInMenu(
            album,
            canContribute,
            hasPersonShareRule,
            hasLocalAutoCollectSettings,
        )

    // Depends only on album, so any null album handling is left to the policy.
    val showsAlbumSettingsEntry: Boolean
        get() = AlbumDetailMenuPolicy.showsAlbumSettings(album)

    // Shares its four inputs with the smart picks properties, so the inline row and those entries
    // react to the same field changes.
    val showsEventAutoCollectInlineRow: Boolean
        get() = AlbumDetailMenuPolicy.showsEventAutoCollectInlineRow(
            album,
            canContribute,
            hasPersonShareRule,
            hasLocalAutoCollectSettings,
        )

    // Menu counterpart of showsEventAutoCollectInlineRow, built from identical inputs.
    val showsEventAutoCollectSettingsEntry: Boolean
        get() = AlbumDetailMenuPolicy.showsEventAutoCollectInMenu(
            album,
            canContribute,
            hasPersonShareRule,
            hasLocalAutoCollectSettings,
        )

    // Depends only on album.
    val showsAlbumInfoEntry: Boolean
        get() = AlbumDetailMenuPolicy.showsAlbumInfo(album)

    // Depends only on album.
    val showsSharingSettingsEntry: Boolean
        get() = AlbumDetailMenuPolicy.showsSharingSettings(album)

    // Depends only on album.
    val showsLeaveAlbumEntry: Boolean
        get() = AlbumDetailMenuPolicy.showsLeaveAlbum(album)

    // Ignores album entirely; only isRollingAlbum decides whether the sort menu is shown.
    val showsSortMenu: Boolean
        get() = AlbumDetailMenuPolicy.showsSortMenu(isRollingAlbum)

    // Batch removal depends on the album and the caller's contribute right, not on the current
    // selection.
    val canRemoveFromAlbum: Boolean
        get() = AlbumDetailSelectionActionLogic.showsBatchRemoveInSelection(
            album = album,
            canContribute = canContribute,
        )

    // Depends only on album.
    val canSetAlbumCover: Boolean
        get() = AlbumDetailSelectionActionLogic.canSetCover(album)

    // ifEmpty falls back to photos only when allPhotos is empty. Example: allPhotos holds 10 items
    // and photos holds 3, so contributors are checked across all 10. A null currentUserId is
    // passed through as-is.
    val showsSourceFilterChips: Boolean
        get() = AlbumPhotoSourceFilterLogic.showsSourceFilterChips(
            visibility = album?.visibility.orEmpty(),
            hasOtherContributors = AlbumPhotoSourceFilterLogic.hasOtherContributors(
                photos = allPhotos.ifEmpty { photos },
                currentUserId = currentUserId,
            ),
        )

    /** Inline 或菜单任一处显示智能挑照时即显示"我的相册规则"条目 */
    val showsMySmartRuleEntry: Boolean
        get() = showsSmartPicksInline || showsSmartPicksInMenu

    /** 有 uri 或非空远端 thumb 的成员才算"有照渲染" */
    val hasDisplayablePhotos: Boolean
        get() = photos.any { it.uri != null || !it.remoteThumbUrl.isNullOrBlank() }

    // Counts a photo only when its localAssetId is non-blank, and checks photos, not allPhotos.
    // The value feeds isContentLoading below, which treats the grid as hydrated either when
    // isGridFullyHydrated is set or when isLoading is false and photos is non-empty. A missing
    // album gives that check a photo count of 0 and hasLoadedAlbum false.
    val hasLocalMembers: Boolean
        get() = photos.any { !it.localAssetId.isNullOrBlank() }

    /** 内容加载判定，交由 AlbumDetailSessionBundlePolicy */
    val isContentLoading: Boolean
        get() = AlbumDetailSessionBundlePolicy.isContentLoading(
            needsServerSync = needsServerSync,
            serverReloadCompleted = serverReloadCompleted,
            albumPhotoCount = album?.photoCount ?: 0,
            hasDisplayablePhotos = hasDisplayablePhotos,
            hasLocalMembers = hasLocalMembers,
            hasLoadedAlbum = album != null,
            isHydrated = isGridFullyHydrated || (!isLoading && photos.isNotEmpty()),
        )
}
