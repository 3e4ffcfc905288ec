/*
 * Decides which timeline chip and photo subfilter counts follow the live pool and which stay
 * frozen on the stable pool while a scan runs. Narrow categories follow the live pool. Each
 * resolve method counts both pools and copies the live values into the narrow fields of the stable
 * result.
 */
package com.sysatra.feature.timeline

/**
 * 窄类 chip 跟随实时 folded pool；全库类 chip 在扫描中冻结。
 */
internal object TimelineChipCountPolicy {
    fun isNarrowChip(chip: TimelineLibraryChip): Boolean = when (chip) {
        TimelineLibraryChip.All,
        TimelineLibraryChip.Media,
        TimelineLibraryChip.Photos -> false

        TimelineLibraryChip.Favorites,
        TimelineLibraryChip.Unplaced,
        TimelineLibraryChip.NotInAlbum,
        TimelineLibraryChip.LivePhotos,
        TimelineLibraryChip.Video,
        TimelineLibraryChip.Screenshots,
        TimelineLibraryChip.DocumentsAndIDs,
        TimelineLibraryChip.LowQuality,
        TimelineLibraryChip.Thumbnails,
        TimelineLibraryChip.Duplicates,
        TimelineLibraryChip.Published -> true
    }

    /**
     * Only the broad chips All, Media and Photos read the stable pool during a scan.
     */
    fun usesStableFoldPoolDuringScan(chip: TimelineLibraryChip): Boolean = !isNarrowChip(chip)

    fun resolveLibraryChipCounts(
        stablePool: List<TimelinePhoto>,
        actualPool: List<TimelinePhoto>,
        stableChipCountsDuringScan: Boolean,
        isPublished: (TimelinePhoto) -> Boolean = { false }
    ): TimelineLibraryChipCounts {
        // Outside a frozen scan, the live pool alone decides every count and stablePool is not
        // read.
        if (!stableChipCountsDuringScan) {
            return TimelineLibraryChipCounts.compute(actualPool, isPublished)
        }
        val stable = TimelineLibraryChipCounts.compute(stablePool, isPublished)
        val actual = TimelineLibraryChipCounts.compute(actualPool, isPublished)
        // Any field not overwritten here keeps the stable pool's value, so a new narrow chip also
        // needs its field added to this list.
        return stable.copy(
            favorites = actual.favorites,
            livePhotos = actual.livePhotos,
            video = actual.video,
            screenshots = actual.screenshots,
            documentsAndIDs = actual.documentsAndIDs,
            lowQuality = actual.lowQuality,
            thumbnails = actual.thumbnails,
            unplaced = actual.unplaced,
            notInAlbum = actual.notInAlbum,
            duplicates = actual.duplicates,
            published = actual.published,
        )
    }

    /** 「全部」与「待打印」为非窄状态，其余子类为窄状态。 */
    fun isNarrowPhotoSubfilter(subfilter: TimelinePhotoSubfilter): Boolean = when (subfilter) {
        TimelinePhotoSubfilter.All,
        TimelinePhotoSubfilter.ReadyToPrint -> false
        TimelinePhotoSubfilter.Printed,
        TimelinePhotoSubfilter.QualityLimited,
        TimelinePhotoSubfilter.Duplicates -> true
        // ReadyToPublish and Published are narrow as well, so their counts move with the live pool
        // during a scan.
        TimelinePhotoSubfilter.ReadyToPublish,
        TimelinePhotoSubfilter.Published -> true
    }

    /**
     * Follows the same rule as the chips: only All and ReadyToPrint read the stable pool during a
     * scan.
     */
    fun usesStableFoldPoolDuringScan(subfilter: TimelinePhotoSubfilter): Boolean =
        !isNarrowPhotoSubfilter(subfilter)

    fun resolvePhotoCounts(
        stablePool: List<TimelinePhoto>,
        actualPool: List<TimelinePhoto>,
        stableChipCountsDuringScan: Boolean
    ): TimelineSubfilterCounts {
        // Without frozen counts, only the live pool is counted.
        if (!stableChipCountsDuringScan) {
            return TimelinePhotoFilter.counts(actualPool)
        }
        val stable = TimelinePhotoFilter.counts(stablePool)
        val actual = TimelinePhotoFilter.counts(actualPool)
        // 扫描中窄类子筛选计数跟随实时 pool，其余项保留全库基数
        return stable.copy(
            readyToPublish = actual.readyToPublish,
            published = actual.published,
            printed = actual.printed,
            qualityLimited = actual.qualityLimited,
            duplicates = actual.duplicates,
        )
    }
}
