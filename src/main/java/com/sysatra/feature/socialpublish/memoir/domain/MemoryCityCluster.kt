/*
 * Groups one city's visits with their time span and representative photos, and finds a photo's
 * media among those visits.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.Serializable

/**
 * 按城市折叠出的一组回忆。
 *
 * [cityKey] 同时用作 [id]。
 */
@Serializable
public data class MemoryCityCluster(
    val cityKey: String,
    val cityName: String,
    val firstVisitMillis: Long,
    val lastVisitMillis: Long,
    val visits: List<MemoryEvent>,
    val centerCoordinate: CityCoordinate? = null,
    /** 代表照片 refId 列表。 */
    val representativePhotoRefs: List<String>,
    /** 是否被用户隐藏。 */
    val hiddenByUser: Boolean,
) {
    val id: String get() = cityKey

    /**
     * The first match in visit order wins; visits with no media map are skipped, and null means no
     * visit has the ref.
     */
    fun media(forRef: String): TimelineRefMedia? =
        visits.firstNotNullOfOrNull { it.mediaByRef?.get(forRef) }
}
