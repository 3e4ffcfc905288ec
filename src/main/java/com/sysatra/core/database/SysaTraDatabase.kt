/*
 * Declares the Room database: the entity list fixes which tables Room validates on open, and each
 * abstract DAO accessor gets a generated body returning a DAO bound to this database. Schema
 * upgrades for existing installs come from SysaTraMigrations.
 */
package com.sysatra.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Version 47 must equal the end version of the last migration in SysaTraMigrations.ALL. With
 * exportSchema off, no schema file is generated, so each migration's SQL is kept in step with
 * these entities by hand. Room checks the migrated tables against the entities on open and throws
 * on any mismatch.
 */
@Database(
    entities = [PublishedRecordEntity::class, CaptionPublishSessionEntity::class, SceneTopologyOpEntity::class, ClusterServerLinkEntity::class, LocalAssetEntity::class, PrintQueueEntity::class, StylePersonaEntity::class, PersonaProductPhotoEntity::class, UserPlaceEntity::class, WeatherSnapshotEntity::class, SocialStyleProfileEntity::class, SessionAssetPlaceEntity::class, CaptionGenerationBatchEntity::class, AlbumDescriptionBatchEntity::class, AlbumLifecycleBatchEntity::class, PhotoFaceEntity::class, GeocodingCacheEntity::class, PersonClusterEntity::class, PersonSFaceReferenceEntity::class, MemoryTimelineEntity::class, CharacterSketchEntity::class, CityRepresentativeOverrideEntity::class, MemoirMaterialEntryEntity::class, MemoirScreenshotIgnoreEntity::class, MemoirGenerationEntity::class, DuplicatePairRejectEntity::class, WishlistPhotoLinkEntity::class, WishlistPhotoRejectEntity::class, PlaceRecognitionEntity::class, GeocodingClusterEntity::class],
    version = 47,
    exportSchema = false
)
/**
 * Registers Converters for every entity and DAO in this database, so a field type it handles needs
 * no per-entity annotation.
 */
@TypeConverters(Converters::class)
abstract class SysaTraDatabase : RoomDatabase() {
    /**
     * Room generates these accessor bodies; callers reach each DAO through the built database
     * instance rather than constructing one.
     */
    abstract fun publishedRecordDao(): PublishedRecordDao
    abstract fun captionPublishSessionDao(): CaptionPublishSessionDao
    abstract fun sceneTopologyOpDao(): SceneTopologyOpDao
    abstract fun clusterServerLinkDao(): ClusterServerLinkDao
    abstract fun localAssetDao(): LocalAssetDao
    abstract fun printQueueDao(): PrintQueueDao
    abstract fun stylePersonaDao(): StylePersonaDao
    abstract fun personaProductPhotoDao(): PersonaProductPhotoDao
    abstract fun userPlaceDao(): UserPlaceDao
    abstract fun weatherSnapshotDao(): WeatherSnapshotDao
    abstract fun socialStyleProfileDao(): SocialStyleProfileDao
    abstract fun sessionAssetPlaceDao(): SessionAssetPlaceDao
    abstract fun captionGenerationBatchDao(): CaptionGenerationBatchDao
    abstract fun albumDescriptionBatchDao(): AlbumDescriptionBatchDao
    abstract fun albumLifecycleBatchDao(): AlbumLifecycleBatchDao
    abstract fun photoFaceDao(): PhotoFaceDao
    /**
     * Serves geocoding_cache, which MIGRATION_36_37 widened with the attempts counter that
     * GeocodingAttemptPolicy.MAX_ATTEMPTS caps.
     */
    abstract fun geocodingCacheDao(): GeocodingCacheDao
    abstract fun personClusterDao(): PersonClusterDao
    abstract fun personSFaceReferenceDao(): PersonSFaceReferenceDao
    abstract fun memoryTimelineDao(): MemoryTimelineDao
    abstract fun characterSketchDao(): CharacterSketchDao
    abstract fun cityRepresentativeOverrideDao(): CityRepresentativeOverrideDao
    abstract fun memoirMaterialEntryDao(): MemoirMaterialEntryDao
    abstract fun memoirScreenshotIgnoreDao(): MemoirScreenshotIgnoreDao
    abstract fun memoirGenerationDao(): MemoirGenerationDao
    abstract fun duplicatePairRejectDao(): DuplicatePairRejectDao
    abstract fun wishlistPhotoLinkDao(): WishlistPhotoLinkDao
    abstract fun placeRecognitionDao(): PlaceRecognitionDao
    /**
     * geocoding_clusters exists on upgraded installs only from version 46, where MIGRATION_45_46
     * creates it.
     */
    abstract fun geocodingClusterDao(): GeocodingClusterDao
}
