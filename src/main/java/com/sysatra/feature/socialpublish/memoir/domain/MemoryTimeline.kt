/*
 * Holds an aggregated memory timeline: events, the same events grouped into city clusters, and
 * events with no city, plus version counters that compare to flag unread updates. The revision
 * fields are @Transient, so they are not serialized and a decoded timeline gets 0 for both, which
 * means no unseen updates. Photo and video totals, media lookup and content comparison all read
 * the stored lists. filteringOut derives a new timeline with hidden photo IDs removed and leaves
 * the receiver unchanged.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * 人生足迹聚合结果。
 *
 * 版本信息声明为 @Transient，不参与序列化：
 *  - [revision]：当前聚合版本；
 *  - [lastViewedRevision]：用户上次「确认已读」时的 revision；
 * [hasUnseenUpdates] = revision > lastViewedRevision。
 */
@Serializable
data class MemoryTimeline(
    val events: List<MemoryEvent>,
    val byCity: List<MemoryCityCluster>,
    val unplacedEvents: List<MemoryEvent>,              // 无城市的事件
    val source: TimelineSource = TimelineSource.PhotosOnly,
    @Transient val revision: Int = 0,
    @Transient val lastViewedRevision: Int = 0,        // 用户上次点「确认已读」时的 revision
    val hiddenPeriods: List<MemoryHiddenPeriod> = emptyList(),   // 隐藏属性
) {
    /** 有未读更新：revision > lastViewedRevision。 */
    val hasUnseenUpdates: Boolean get() = revision > lastViewedRevision

    /** 可见事件（不含 unplacedEvents）总照片数。 */
    val totalPhotoCount: Int get() = events.sumOf { it.photoCount }

    /** 可见事件（不含 unplacedEvents）总视频数。 */
    val totalVideoCount: Int get() = events.sumOf { it.videoCount }

    /** 最新城市 = byCity[0]。 */
    val latestCity: MemoryCityCluster? get() = byCity.firstOrNull()

    /** 可见照片精确元信息：先查城市事件，再查 events。 */
    fun media(forRef: String): TimelineRefMedia? =
        byCity.firstNotNullOfOrNull { it.media(forRef) }
            ?: events.firstNotNullOfOrNull { it.mediaByRef?.get(forRef) }

    /**
     * **忽略 revision** 比较实质内容（events + byCity + unplacedEvents + source）。
     * revision/lastViewedRevision 参与 data equals，故不能用普通 != 比较
     * （会把纯 revision 差当成内容差）。
     */
    fun hasSameContent(asOther: MemoryTimeline): Boolean =
        events == asOther.events && byCity == asOther.byCity &&
        unplacedEvents == asOther.unplacedEvents && source == asOther.source

    /** 从完整 timeline 过滤隐藏 localID。 */
    fun filteringOut(hiddenLocalIDs: Set<String>): MemoryTimeline {
        // An empty set returns the same instance, so no event or cluster is rebuilt.
        if (hiddenLocalIDs.isEmpty()) return this

        // An event survives only while at least one photoRef stays; its media map and meal list
        // are filtered by the same set, and its representative photo is chosen again from what
        // remains.
        fun filterEvent(event: MemoryEvent): MemoryEvent? {
            val remaining = event.photoRefs.filterNot(hiddenLocalIDs::contains)
            if (remaining.isEmpty()) return null
            val rawMedia = event.mediaByRef?.filterKeys { it !in hiddenLocalIDs }
            val rawMeal = event.mealRefs?.filterNot(hiddenLocalIDs::contains)
            // A null meal list is treated as an empty set when choosing the representative photo.
            val mealSet = (rawMeal ?: emptyList()).toSet()
            // A meal list left empty after filtering is stored as null.
            return event.copy(
                photoRefs = remaining,
                representativePhotoRef = MemoryEvent.representativePhotoRef(remaining, rawMedia, mealSet),
                mediaByRef = rawMedia,
                mealRefs = rawMeal?.takeIf { it.isNotEmpty() },
            )
        }

        val filteredEvents = events.mapNotNull(::filterEvent)
        val filteredUnplaced = unplacedEvents.mapNotNull(::filterEvent)
        // A cluster is dropped when all of its visits are dropped; the first and last visit times
        // come from the first and last remaining visits in list order.
        val filteredClusters = byCity.mapNotNull { cluster ->
            val visits = cluster.visits.mapNotNull(::filterEvent)
            if (visits.isEmpty()) return@mapNotNull null
            // For example, with representative refs [a, b] and both hidden, the cluster instead
            // uses each remaining visit's representative photo.
            val refs = cluster.representativePhotoRefs
                .filterNot(hiddenLocalIDs::contains)
                .ifEmpty { visits.map { it.representativePhotoRef } }
            cluster.copy(
                firstVisitMillis = visits.first().startDateMillis,
                lastVisitMillis = visits.last().endDateMillis,
                visits = visits,
                representativePhotoRefs = refs,
            )
        }
        // source, revision, lastViewedRevision and hiddenPeriods are carried over unchanged.
        return copy(
            events = filteredEvents,
            byCity = filteredClusters,
            unplacedEvents = filteredUnplaced,
        )
    }

    companion object {
        val empty: MemoryTimeline = MemoryTimeline(emptyList(), emptyList(), emptyList())
    }
}
