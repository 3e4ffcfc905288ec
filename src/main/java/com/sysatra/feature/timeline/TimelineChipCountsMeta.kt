/*
 * Converts timeline chip counts to and from a serializable form that also carries a snapshot count
 * and a schema marker. from builds the stored form, and toCounts turns it back, dropping both
 * extra fields.
 */
package com.sysatra.feature.timeline

import kotlinx.serialization.Serializable

/**
 * Every field but snapshotCount defaults to 0, so kotlinx.serialization fills absent counts with 0
 * when decoding, and a stored value without a membershipChipSchema key reads back as 0, not the 1
 * that from writes.
 */
@Serializable
data class TimelineChipCountsMeta(
    val snapshotCount: Int,
    val all: Int = 0,
    val favorites: Int = 0,
    val photos: Int = 0,
    val livePhotos: Int = 0,
    val video: Int = 0,
    val screenshots: Int = 0,
    val documentsAndIDs: Int = 0,
    val lowQuality: Int = 0,
    val thumbnails: Int = 0,
    val unplaced: Int = 0,
    val notInAlbum: Int = 0,
    val duplicates: Int = 0,
    val published: Int = 0,
    val membershipChipSchema: Int = 0,
) {
    fun toCounts(): TimelineLibraryChipCounts = TimelineLibraryChipCounts(
        all = all,
        favorites = favorites,
        photos = photos,
        livePhotos = livePhotos,
        video = video,
        screenshots = screenshots,
        documentsAndIDs = documentsAndIDs,
        lowQuality = lowQuality,
        thumbnails = thumbnails,
        unplaced = unplaced,
        notInAlbum = notInAlbum,
        duplicates = duplicates,
        published = published,
    )

    companion object {
        // snapshotCount defaults to counts.all, so from(counts) with counts.all = 120 stores
        // snapshotCount = 120 unless the caller passes another value.
        fun from(counts: TimelineLibraryChipCounts, snapshotCount: Int = counts.all): TimelineChipCountsMeta =
            TimelineChipCountsMeta(
                snapshotCount = snapshotCount,
                all = counts.all,
                favorites = counts.favorites,
                photos = counts.photos,
                livePhotos = counts.livePhotos,
                video = counts.video,
                screenshots = counts.screenshots,
                documentsAndIDs = counts.documentsAndIDs,
                lowQuality = counts.lowQuality,
                thumbnails = counts.thumbnails,
                unplaced = counts.unplaced,
                notInAlbum = counts.notInAlbum,
                duplicates = counts.duplicates,
                published = counts.published,
                membershipChipSchema = 1,
            )
    }
}
