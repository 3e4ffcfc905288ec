/*
 * Works out whether the photo shown in the viewer belongs to a scene cluster or a duplicate
 * cluster, using SceneMemberResolver and DuplicateMemberResolver. Everything else builds on
 * resolveActiveCluster: the position indicator, the visible members, the initial pager page and
 * the photo each page shows. resolveInitialPagerState and resolveDisplayPhoto both re-run
 * resolveActiveCluster on the page photo with the pools and flag they are given. An override id
 * found by one is therefore looked up again by the other against whatever pools that call
 * receives.
 */
package com.sysatra.feature.timeline

/** 大图查看器的聚类底栏模式解析 */
object PhotoViewerClusterMode {

    /**
     * Chooses which resolver produces the visible members and whether scene-only actions apply.
     */
    enum class FilmstripKind { Scene, Duplicate }

    /**
     * The cluster the current photo resolves to; representativeId may be null.
     */
    data class ActiveCluster(
        val kind: FilmstripKind,
        val members: List<TimelinePhoto>,
        val representativeId: Long?,
    )

    /**
     * current is 1-based.
     */
    data class PositionIndicator(
        val kind: FilmstripKind,
        val current: Int,
        val total: Int,
    )

    /** 根据当前照片在 [lookupPhotos] 中解析活跃聚类。 */
    fun resolveActiveCluster(
        currentPhoto: TimelinePhoto,
        lookupPhotos: List<TimelinePhoto>,
        /** 在多聚类照片（同时属于场景与重复）上优先使用重复聚类 */
        preferDuplicateCluster: Boolean = false,
        /** 重复聚类成员解析使用的池。 */
        duplicateLookupPhotos: List<TimelinePhoto> = lookupPhotos,
    ): ActiveCluster? {
        /**
         * Both resolvers always run, even when only one result is used. Scene uses lookupPhotos;
         * duplicate uses duplicateLookupPhotos.
         */
        val scene = SceneMemberResolver.resolve(currentPhoto, lookupPhotos)
        val duplicate = DuplicateMemberResolver.resolve(currentPhoto, duplicateLookupPhotos)
        /**
         * Priority: duplicate when the flag is set and a duplicate is found, otherwise scene,
         * otherwise duplicate. For example, a photo in both kinds with the flag false resolves to
         * Scene.
         */
        if (preferDuplicateCluster && duplicate != null) {
            return ActiveCluster(
                kind = FilmstripKind.Duplicate,
                members = duplicate.members,
                representativeId = duplicate.representativeId,
            )
        }
        if (scene != null) {
            return ActiveCluster(
                kind = FilmstripKind.Scene,
                members = scene.members,
                representativeId = scene.representativeId,
            )
        }
        if (duplicate != null) {
            return ActiveCluster(
                kind = FilmstripKind.Duplicate,
                members = duplicate.members,
                representativeId = duplicate.representativeId,
            )
        }
        return null
    }

    fun positionIndicator(
        cluster: ActiveCluster?,
        currentPhotoId: Long,
    ): PositionIndicator? {
        // A missing cluster or one with a single member shows no indicator.
        if (cluster == null || cluster.members.size < 2) return null
        val index = cluster.members.indexOfFirst { it.id == currentPhotoId }
        // A current photo that is not among the members gives no indicator.
        if (index < 0) return null
        // With index 0 of 5 members, this gives current = 1 and total = 5.
        return PositionIndicator(
            kind = cluster.kind,
            current = index + 1,
            total = cluster.members.size,
        )
    }

    fun visibleMembers(
        cluster: ActiveCluster,
        currentPhotoId: Long,
    ): List<TimelinePhoto> = when (cluster.kind) {
        FilmstripKind.Scene -> SceneMemberResolver.visibleMembers(cluster.members, currentPhotoId)
        FilmstripKind.Duplicate -> DuplicateMemberResolver.visibleMembers(cluster.members, currentPhotoId)
    }

    /**
     * 构建大图查看器 Pager 的页面照片列表。
     *
     * [gridCoverPhotos] 非空时直接使用；否则返回 [viewerPhotos] 折叠场景分组后的结果。
     */
    fun buildTimelinePagerPhotos(
        viewerPhotos: List<TimelinePhoto>,
        gridCoverPhotos: List<TimelinePhoto> = emptyList(),
    ): List<TimelinePhoto> {
        // Non-empty grid covers are returned as-is and viewerPhotos is ignored.
        if (gridCoverPhotos.isNotEmpty()) return gridCoverPhotos
        return TimelinePhotoFilter.collapseSceneGroups(viewerPhotos)
    }

    /**
     * 解析大图 Pager 的初始页索引与底栏覆盖。
     *
     * @return (pageIndex, clusterOverrideId)。[initialPhotoId] 在 [pagerPhotos] 中时返回其索引且无覆盖；
     *   否则定位到以它为聚类成员的页面，并把该成员作为覆盖 id；均未命中时返回 (0, null)。
     */
    fun resolveInitialPagerState(
        initialPhotoId: Long,
        pagerPhotos: List<TimelinePhoto>,
        lookupPhotos: List<TimelinePhoto>,
        preferDuplicateCluster: Boolean = false,
        /** 重复聚类成员解析池 */
        duplicateLookupPhotos: List<TimelinePhoto> = lookupPhotos,
    ): Pair<Int, Long?> {
        // A photo that is itself a page wins and gets no override.
        val direct = pagerPhotos.indexOfFirst { it.id == initialPhotoId }
        if (direct >= 0) return direct to null
        // Scans pages in order and resolves each page's cluster, running both resolvers for each
        // page until a match. The first page whose cluster contains the id wins.
        for ((pageIndex, pagerPhoto) in pagerPhotos.withIndex()) {
            val cluster = resolveActiveCluster(
                pagerPhoto, lookupPhotos, preferDuplicateCluster, duplicateLookupPhotos,
            ) ?: continue
            // The page is opened on its cover, and the requested member is kept as the override to
            // display.
            if (cluster.members.any { it.id == initialPhotoId }) {
                return pageIndex to initialPhotoId
            }
        }
        // Returned when nothing matches, including when pagerPhotos is empty even though page 0
        // then does not exist.
        return 0 to null
    }

    /**
     * 解析 Pager 某页应展示的照片。
     *
     * 当前页且存在聚类覆盖（[clusterOverrideId]）时，返回聚类成员中被覆盖的照片；
     * 覆盖 id 不在成员内时依次回退 [duplicateLookupPhotos]、[lookupPhotos]；均无则回退页面照片。
     */
    fun resolveDisplayPhoto(
        pagerPhoto: TimelinePhoto,
        pageIndex: Int,
        currentPageIndex: Int,
        clusterOverrideId: Long?,
        lookupPhotos: List<TimelinePhoto>,
        preferDuplicateCluster: Boolean = false,
        /** 重复聚类成员解析池 */
        duplicateLookupPhotos: List<TimelinePhoto> = lookupPhotos,
    ): TimelinePhoto {
        // Only the current page honours the override; other pages show their own photo.
        if (pageIndex != currentPageIndex || clusterOverrideId == null) return pagerPhoto
        val cluster = resolveActiveCluster(
            pagerPhoto, lookupPhotos, preferDuplicateCluster, duplicateLookupPhotos,
        )
        // Lookup order: cluster members, then the duplicate pool, then the scene pool, then the
        // page photo itself.
        return cluster?.members?.firstOrNull { it.id == clusterOverrideId }
            ?: duplicateLookupPhotos.firstOrNull { it.id == clusterOverrideId }
            ?: lookupPhotos.firstOrNull { it.id == clusterOverrideId }
            ?: pagerPhoto
    }
}
