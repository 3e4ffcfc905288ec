/*
 * Holds one immutable snapshot of the albums home screen: loading and refresh flags, the album
 * list and pins, AI recommendations, create, join and import progress, shared-unseen and lifecycle
 * counts, and the content phase. The body properties are computed from constructor values when an
 * instance is built, and copy() recomputes them.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDisplayCatalog
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.tracksSharedUnseen

/**
 * Every field has a default, so AlbumsUiState() is the cold-start state: loading, no albums,
 * ColdSkeleton phase.
 */
data class AlbumsUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val displayAlbums: List<AlbumDto> = emptyList(),
    val pinnedAlbumIds: List<String> = emptyList(),
    val error: AlbumsError? = null,
    val coverVersion: Int = 0,
    val recommendations: List<AIAlbumRecommendation> = emptyList(),
    /** 媒体 id → Uri。 */
    val recommendationMediaUris: Map<Long, String> = emptyMap(),
    val isCreatingAlbum: Boolean = false,
    val isJoiningAlbum: Boolean = false,
    val isImportingSystemAlbums: Boolean = false,
    val joinError: AlbumsError? = null,
    val joinInvite: JoinInviteUi = JoinInviteUi(),
    val toast: AlbumsToast? = null,
    /** AI「不感兴趣」撤销快照。 */
    val dismissUndo: RecommendationDismissUndo? = null,
    val systemAlbums: List<SystemMediaAlbumSummary> = emptyList(),
    val sharedUnseenCounts: Map<String, Int> = emptyMap(),
    /** 按相册 id 的生命周期计数。 */
    val lifecycleCounts: Map<String, AlbumLifecycleCounts> = emptyMap(),
    val contentPhase: AlbumsHomeContentPhase = AlbumsHomeContentPhase.ColdSkeleton,
    val systemAlbumBanner: SystemAlbumBannerState = SystemAlbumBannerState(),
    val derivedSnapshotVersion: Int = 0,
    /** 照片总数。 */
    val totalPhotoCount: Int = 0,
    /** 是否允许创建新的共享相册；默认 true。 */
    val canCreateSharedAlbum: Boolean = true,
    /** 共享相册配额提示。 */
    val sharedAlbumQuotaHint: String? = null,
    /** 禁止创建共享相册时的提示。 */
    val sharedAlbumBlockedHint: String? = null,
    /** “我”是否已配置。 */
    val meConfigured: Boolean = false,
    val personShareNamedPeople: List<PersonShareNamedPerson> = emptyList(),
    val recommendationPreview: RecommendationPreviewUi? = null,
) {
    /** 首页首屏预览相册。 */
    val homePreviewAlbums: List<AlbumDto> =
        AlbumDisplayCatalog.homePreviewAlbums(displayAlbums, pinnedAlbumIds, 4)

    /**
     * Uses the same limit of 4 passed to homePreviewAlbums; with 5 albums the more tile appears,
     * with exactly 4 it does not.
     */
    val showsAlbumGridMoreTile: Boolean = displayAlbums.size > 4

    /** 加载中且尚无相册时显示骨架屏。 */
    val showsColdAlbumSkeleton: Boolean = isLoading && displayAlbums.isEmpty()
    /**
     * This and showsColdAlbumSkeleton are never both true: an empty list shows the skeleton while
     * loading and the empty state only after loading ends.
     */
    val isEmpty: Boolean = !isLoading && displayAlbums.isEmpty()

    /** 有 AI 推荐时显示推荐区块。 */
    val showsAISection: Boolean = recommendations.isNotEmpty()

    /** 需追踪共享未读的相册 id。 */
    val sharedAlbumIds: List<String> = displayAlbums
        .filter { it.tracksSharedUnseen() }
        .map { it.id }

    /**
     * Zero entries are ignored, so a map holding only zeros gives false.
     */
    val hasAnySharedUnseen: Boolean =
        sharedUnseenCounts.values.any { it > 0 }

    /**
     * True if any displayed album tracks shared unseen even when every count is zero, or if some
     * count is positive even for an album no longer displayed.
     */
    val canMarkAllSharedSeen: Boolean =
        sharedAlbumIds.isNotEmpty() || hasAnySharedUnseen

    /** PreparingCovers / LoadingCoverPixels 阶段在封面内显示 shimmer。 */
    val showsCoverShimmerOnTiles: Boolean =
        contentPhase == AlbumsHomeContentPhase.PreparingCovers ||
            contentPhase == AlbumsHomeContentPhase.LoadingCoverPixels
}
