/*
 * Sets up the app's SQLite database through Room: createOpenHelper wraps a delegate that creates,
 * drops, validates and opens the thirty tables for schema version 47, and the rest of the class
 * gives Room the change tracker, a bulk wipe, the converter needs and the DAO instances. A new
 * file goes through createAllTables, which also stamps an identity hash that Room checks on later
 * opens against the hash passed beside the delegate. After an upgrade's migrations,
 * onValidateSchema compares each table with the expected columns, keys and indexes and stops at
 * the first difference. Each DAO accessor builds its implementation once, passing this database,
 * and caches it in a volatile field.
 */
package com.sysatra.core.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation behind SysaTraDatabase. It covers 30 tables and 29 DAO accessors;
 * wishlist_photo_rejects has no accessor of its own in this class. Four places list the same
 * tables and must change together: the CREATE statements in createAllTables, the TableInfo blocks
 * in onValidateSchema, the name list in createInvalidationTracker, and the DELETE list in
 * clearAllTables. A table left out of one of them is created but not validated, not observable, or
 * not cleared.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SysaTraDatabase_Impl extends SysaTraDatabase {
  // Cache behind localAssetDao(). It is null until the first call and then holds the one
  // LocalAssetDao_Impl handed out for the life of this object. volatile is what lets the
  // accessor's unlocked null check see an instance that another thread built completely, not a
  // reference published before its constructor finished.
  private volatile LocalAssetDao _localAssetDao;

  // Holds the PrintQueueDao_Impl that printQueueDao() creates. It is written only inside that
  // accessor's synchronized block and read there without a lock.
  private volatile PrintQueueDao _printQueueDao;

  // Filled on the first personClusterDao() call and reused afterwards; stays null if that call's
  // constructor throws, so the next call tries again.
  private volatile PersonClusterDao _personClusterDao;

  // Lazily set by photoFaceDao(); volatile for the same unlocked first read as the other DAO
  // caches.
  private volatile PhotoFaceDao _photoFaceDao;

  // Cache for personSFaceReferenceDao(), written once under the database object's monitor.
  private volatile PersonSFaceReferenceDao _personSFaceReferenceDao;

  // Set on demand by clusterServerLinkDao(); until then no ClusterServerLinkDao_Impl exists.
  private volatile ClusterServerLinkDao _clusterServerLinkDao;

  // Holds the GeocodingCacheDao_Impl once geocodingCacheDao() has run.
  private volatile GeocodingCacheDao _geocodingCacheDao;

  // Lazily created by geocodingClusterDao(); separate from the geocoding cache DAO field, each
  // accessor filling only its own field.
  private volatile GeocodingClusterDao _geocodingClusterDao;

  // Cache for albumLifecycleBatchDao(); written at most once when construction succeeds.
  private volatile AlbumLifecycleBatchDao _albumLifecycleBatchDao;

  // Holds the instance returned by every publishedRecordDao() call after the first.
  private volatile PublishedRecordDao _publishedRecordDao;

  // Filled by stylePersonaDao() under the lock shared by all the accessors.
  private volatile StylePersonaDao _stylePersonaDao;

  // Cache for socialStyleProfileDao(), null before first use.
  private volatile SocialStyleProfileDao _socialStyleProfileDao;

  // Set once by captionPublishSessionDao() and returned unchanged afterwards.
  private volatile CaptionPublishSessionDao _captionPublishSessionDao;

  // Lazily holds the CaptionGenerationBatchDao_Impl made by captionGenerationBatchDao().
  private volatile CaptionGenerationBatchDao _captionGenerationBatchDao;

  // Cache for albumDescriptionBatchDao(); volatile so readers outside the lock see the finished
  // object.
  private volatile AlbumDescriptionBatchDao _albumDescriptionBatchDao;

  // Filled on the first weatherSnapshotDao() call.
  private volatile WeatherSnapshotDao _weatherSnapshotDao;

  // Holds the UserPlaceDao_Impl from userPlaceDao(); nothing in this class clears it again.
  private volatile UserPlaceDao _userPlaceDao;

  // Cache for sessionAssetPlaceDao(), created on demand.
  private volatile SessionAssetPlaceDao _sessionAssetPlaceDao;

  // Set by sceneTopologyOpDao() the first time it runs with a successful constructor.
  private volatile SceneTopologyOpDao _sceneTopologyOpDao;

  // Lazily filled by personaProductPhotoDao().
  private volatile PersonaProductPhotoDao _personaProductPhotoDao;

  // Cache behind memoryTimelineDao(); null until first requested.
  private volatile MemoryTimelineDao _memoryTimelineDao;

  // Holds the CharacterSketchDao_Impl built by characterSketchDao().
  private volatile CharacterSketchDao _characterSketchDao;

  // Cache for cityRepresentativeOverrideDao(), written once under the shared monitor.
  private volatile CityRepresentativeOverrideDao _cityRepresentativeOverrideDao;

  // Filled on the first memoirGenerationDao() call.
  private volatile MemoirGenerationDao _memoirGenerationDao;

  // Cache behind memoirMaterialEntryDao(); reused by every later call.
  private volatile MemoirMaterialEntryDao _memoirMaterialEntryDao;

  // Lazily holds the instance from memoirScreenshotIgnoreDao().
  private volatile MemoirScreenshotIgnoreDao _memoirScreenshotIgnoreDao;

  // Set once by duplicatePairRejectDao().
  private volatile DuplicatePairRejectDao _duplicatePairRejectDao;

  // Cache behind wishlistPhotoLinkDao(); there is no matching field for the rejects table.
  private volatile WishlistPhotoLinkDao _wishlistPhotoLinkDao;

  // Holds the PlaceRecognitionDao_Impl once placeRecognitionDao() has been called.
  private volatile PlaceRecognitionDao _placeRecognitionDao;

  // Builds the SQLite open helper Room uses for every connection. The RoomOpenHelper callback
  // carries the schema delegate plus two hash strings; the first must equal the literal that
  // createAllTables writes into room_master_table, since Room compares the stored value with it
  // when the file is opened. Changing any table means changing the delegate, the hashes and the
  // version together.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate receives 47 as its schema version; RoomOpenHelper uses it to decide between
    // onCreate for a new file and running migrations for an older one, and every method of this
    // anonymous delegate describes the schema at that version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(47) {
      // Called by RoomOpenHelper on a new database file, and again after dropAllTables when a
      // destructive migration rebuilds the schema. IF NOT EXISTS keeps a rerun from failing on
      // tables that are already present. None of the statements declares a FOREIGN KEY, which is
      // why the order of creation carries no weight.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Widest table: 49 columns keyed on mediaId alone. Seven columns carry SQL defaults,
        // exif_hash with '' and six INTEGER columns with 0; a row inserted without them gets those
        // values. Each default must also appear, in the same SQL text, in the matching
        // TableInfo.Column in onValidateSchema, or an upgraded file fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_asset_records` (`mediaId` INTEGER NOT NULL, `uri` TEXT NOT NULL, `dateTakenMillis` INTEGER NOT NULL, `exif_hash` TEXT NOT NULL DEFAULT '', `pHash` TEXT, `clip_embedding` BLOB, `duplicate_group_id` TEXT, `burst_group_id` TEXT, `burst_representative` INTEGER NOT NULL, `user_burst_detached` INTEGER NOT NULL, `user_burst_representative_override` INTEGER NOT NULL, `duplicate_representative` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `indexed_at` INTEGER, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `server_fingerprint_id` TEXT, `server_synced_at` INTEGER, `should_fold` INTEGER NOT NULL, `content_kind_raw` TEXT, `user_content_kind_locked` INTEGER NOT NULL DEFAULT 0, `user_marked_as_photo` INTEGER NOT NULL, `user_override_raw` TEXT, `memory_score` REAL NOT NULL, `document_score` REAL NOT NULL, `fold_reasons_json` TEXT, `scene_memory_score_raw` REAL, `scene_document_score_raw` REAL, `vision_top_labels_json` TEXT, `content_classifier_version` INTEGER NOT NULL, `classify_revision` TEXT, `place_name` TEXT, `place_cluster_display_name` TEXT, `user_hidden_at` INTEGER, `printed_at` INTEGER, `print_order_id` TEXT, `print_source_raw` TEXT, `face_count` INTEGER NOT NULL, `face_index_version` INTEGER NOT NULL, `is_blurry` INTEGER NOT NULL DEFAULT 0, `has_closed_eyes` INTEGER NOT NULL DEFAULT 0, `is_live_photo` INTEGER NOT NULL DEFAULT 0, `is_favorite` INTEGER NOT NULL DEFAULT 0, `color_feature_blob` BLOB, `duration_ms` INTEGER NOT NULL DEFAULT 0, `place_metadata_fingerprint` TEXT, `place_metadata_confirmed_at` INTEGER, `place_cluster_id` TEXT, PRIMARY KEY(`mediaId`))");
        // Three NOT NULL columns keyed on mediaId, so a plain INSERT of a mediaId that is already
        // queued fails on the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `print_queue_items` (`mediaId` INTEGER NOT NULL, `addedAtMillis` INTEGER NOT NULL, `batch_index` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))");
        // Keyed on the text clusterId. tier defaults to the literal 'uncertain' and user_confirmed
        // to 0, so a row inserted without them reads back tier = uncertain and user_confirmed = 0;
        // validation expects these defaults written with the same quotes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `person_clusters` (`clusterId` TEXT NOT NULL, `displayName` TEXT, `faceCount` INTEGER NOT NULL, `isHidden` INTEGER NOT NULL, `centroid_embedding` BLOB, `tier` TEXT NOT NULL DEFAULT 'uncertain', `user_confirmed` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`clusterId`))");
        // Keyed on gridKey. Apart from the key only geocoding_attempts is NOT NULL, with default
        // 0, so the seven text columns may all be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `geocoding_cache` (`gridKey` TEXT NOT NULL, `adminArea` TEXT, `locality` TEXT, `country` TEXT, `iso_country_code` TEXT, `display_name` TEXT, `geocoding_state` TEXT, `sub_administrative_area` TEXT, `geocoding_attempts` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`gridKey`))");
        // Composite key in the order mediaId, clusterId: one media id may sit in several clusters
        // and one cluster may cover many media ids, but each pair appears at most once. The five
        // REAL columns are NOT NULL with DEFAULT 0, and embedding may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `photo_faces` (`mediaId` INTEGER NOT NULL, `clusterId` TEXT NOT NULL, `bbox_left` REAL NOT NULL DEFAULT 0, `bbox_top` REAL NOT NULL DEFAULT 0, `bbox_right` REAL NOT NULL DEFAULT 0, `bbox_bottom` REAL NOT NULL DEFAULT 0, `quality_score` REAL NOT NULL DEFAULT 0, `embedding` BLOB, PRIMARY KEY(`mediaId`, `clusterId`))");
        // Key is the pair (familyId, clusterId); all three columns are NOT NULL, so
        // server_person_id must be supplied on every insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cluster_server_links` (`familyId` TEXT NOT NULL, `clusterId` TEXT NOT NULL, `server_person_id` TEXT NOT NULL, PRIMARY KEY(`familyId`, `clusterId`))");
        // Keyed on batch_id; eleven columns, of which the first six are NOT NULL and the last
        // five, three timestamps and two text fields, may be NULL. No defaults are declared, so
        // inserts must supply every NOT NULL column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `album_lifecycle_batches` (`batch_id` TEXT NOT NULL, `album_id` TEXT NOT NULL, `kind_raw` TEXT NOT NULL, `photo_local_ids_json` TEXT NOT NULL, `photo_fingerprint_ids_json` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `acked_at_millis` INTEGER, `dismissed_at_millis` INTEGER, `hidden_until_millis` INTEGER, `contributor_user_id` TEXT, `inference_profile_raw` TEXT, PRIMARY KEY(`batch_id`))");
        // Twelve columns keyed on the text id. Eight are NOT NULL; source_fingerprint_id,
        // batch_id, sort_index and persona_id_raw may be NULL. No defaults.
        db.execSQL("CREATE TABLE IF NOT EXISTS `published_records` (`id` TEXT NOT NULL, `platform_raw` TEXT NOT NULL, `published_at_millis` INTEGER NOT NULL, `rendition_ref` TEXT NOT NULL, `source_fingerprint_id` TEXT, `caption_text` TEXT NOT NULL, `draft_id` TEXT NOT NULL, `batch_id` TEXT, `sort_index` INTEGER, `confirmed_by_user` INTEGER NOT NULL, `source_raw` TEXT NOT NULL, `persona_id_raw` TEXT, PRIMARY KEY(`id`))");
        // Twenty-six columns keyed on id. Eight carry defaults: three empty strings, two '[]', and
        // 'none', 'standard', 'natural'. Only remote_id and synced_at_millis may be NULL. A
        // persona row written by an insert that names only the older columns still satisfies NOT
        // NULL through these defaults.
        db.execSQL("CREATE TABLE IF NOT EXISTS `style_personas` (`id` TEXT NOT NULL, `display_name` TEXT NOT NULL, `emoji` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `sort_order` INTEGER NOT NULL, `publish_content_focus_raw` TEXT NOT NULL, `publish_audience_raw` TEXT NOT NULL, `publish_taboos_raw` TEXT NOT NULL, `publish_brief` TEXT NOT NULL, `publish_discloses_people_names` INTEGER NOT NULL, `publish_style_examples_raw` TEXT NOT NULL, `publish_style_example_archetypes_raw` TEXT NOT NULL, `publish_layout_style_raw` TEXT NOT NULL, `publish_caption_archetype_raw` TEXT NOT NULL, `publish_detail_level_raw` TEXT NOT NULL, `publish_products_raw` TEXT NOT NULL, `persona_prompt` TEXT NOT NULL DEFAULT '', `product_mode` TEXT NOT NULL DEFAULT 'none', `questionnaire_negative_constraints_raw` TEXT NOT NULL DEFAULT '[]', `preferred_length_raw` TEXT NOT NULL DEFAULT 'standard', `voice_preset_raw` TEXT NOT NULL DEFAULT 'natural', `shop_cards_raw` TEXT NOT NULL DEFAULT '[]', `remote_id` TEXT, `synced_at_millis` INTEGER, `questionnaire_selections_raw` TEXT NOT NULL DEFAULT '', `source_template_id` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))");
        // Keyed on scopeKey. The four REAL columns are NOT NULL with no default, so callers must
        // give them explicitly; subject_affinity_raw and last_rebuilt_at_millis may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `social_style_profiles` (`scopeKey` TEXT NOT NULL, `tone_descriptor` TEXT NOT NULL, `emoji_density` REAL NOT NULL, `avg_caption_chars` REAL NOT NULL, `avg_images_per_post` REAL NOT NULL, `beautify_intensity` REAL NOT NULL, `subject_affinity_raw` TEXT, `disliked_phrasing_json` TEXT NOT NULL, `dropped_hashtags_json` TEXT NOT NULL, `sample_count` INTEGER NOT NULL, `last_rebuilt_at_millis` INTEGER, PRIMARY KEY(`scopeKey`))");
        // Twenty-one columns keyed on id; seven are NOT NULL, including credits_paid with default
        // 0, and the other fourteen may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `caption_publish_sessions` (`id` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `delivered_at_millis` INTEGER, `platform_raw` TEXT, `final_caption_text` TEXT, `ordered_refs_raw` TEXT NOT NULL, `persona_id_raw` TEXT, `deliver_batch_id_raw` TEXT, `generation_batch_count` INTEGER NOT NULL, `preview_channel_raw` TEXT, `collapsed_groups_json` TEXT, `draft_pool_pinned_refs_raw` TEXT, `use_weather_in_copy` INTEGER NOT NULL, `weather_snapshot_id_raw` TEXT, `use_multi_place` INTEGER NOT NULL, `place_label` TEXT, `user_place_id_raw` TEXT, `inferred_place_labels_json` TEXT, `facts_json` TEXT, `credits_paid` INTEGER NOT NULL DEFAULT 0, `advanced_grouping_json` TEXT, PRIMARY KEY(`id`))");
        // Six NOT NULL columns keyed on generation_id. session_id is a plain column with no
        // FOREIGN KEY clause, so SQLite neither checks that the session row exists nor removes
        // batches when it is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `caption_generation_batches` (`generation_id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `batch_index` INTEGER NOT NULL, `generated_at_platform_raw` TEXT NOT NULL, `pack_json` TEXT NOT NULL, PRIMARY KEY(`generation_id`))");
        // Five NOT NULL columns keyed on generation_id; album_id is a plain column with no FOREIGN
        // KEY, like session_id in the caption batches.
        db.execSQL("CREATE TABLE IF NOT EXISTS `album_description_batches` (`generation_id` TEXT NOT NULL, `album_id` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `batch_index` INTEGER NOT NULL, `pack_json` TEXT NOT NULL, PRIMARY KEY(`generation_id`))");
        // Fourteen columns keyed on id. Nine are NOT NULL and the five measurement and retry
        // fields may be NULL. No unique constraint covers geohash6 with hour_start_utc_millis, so
        // only id keeps rows apart.
        db.execSQL("CREATE TABLE IF NOT EXISTS `weather_snapshots` (`id` TEXT NOT NULL, `geohash6` TEXT NOT NULL, `hour_start_utc_millis` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `temperature_c` REAL, `weather_code` INTEGER, `precipitation_mm` REAL, `source_raw` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, `fetched_at_millis` INTEGER NOT NULL, `fetch_state_raw` TEXT NOT NULL, `last_error` TEXT, `next_retry_at_millis` INTEGER, PRIMARY KEY(`id`))");
        // Six columns keyed on id; latitude, longitude and category_raw may be NULL, the rest are
        // required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_places` (`id` TEXT NOT NULL, `display_name` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `category_raw` TEXT, `created_at_millis` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Five NOT NULL columns keyed on id. Nothing makes (session_id, asset_ref) unique, so the
        // table accepts several rows for the same session and asset.
        db.execSQL("CREATE TABLE IF NOT EXISTS `session_asset_places` (`id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `asset_ref` TEXT NOT NULL, `user_place_id` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Six columns keyed on op_id; only last_attempt_at_millis may be NULL, and attempt_count
        // has no default, so it must be given on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `scene_topology_ops` (`op_id` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `attempt_count` INTEGER NOT NULL, `last_attempt_at_millis` INTEGER, `state_raw` TEXT NOT NULL, PRIMARY KEY(`op_id`))");
        // Eight columns keyed on id; embedding_blob and embedding_model_raw may be NULL. The index
        // created next belongs to this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `persona_product_photos` (`id` TEXT NOT NULL, `persona_id` TEXT NOT NULL, `product_name` TEXT NOT NULL, `media_id` INTEGER NOT NULL, `uri` TEXT NOT NULL, `embedding_blob` BLOB, `embedding_model_raw` TEXT, `created_at_millis` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Non-unique index on persona_id then product_name. SQLite can use it for filters on
        // persona_id alone or on both columns, not on product_name alone. Validation expects
        // exactly this name, these two columns and ascending order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_persona_product_photos_persona_id_product_name` ON `persona_product_photos` (`persona_id`, `product_name`)");
        // Five NOT NULL columns keyed on an INTEGER id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `memory_timeline` (`id` INTEGER NOT NULL, `snapshot_json` TEXT NOT NULL, `revision` INTEGER NOT NULL, `last_viewed_revision` INTEGER NOT NULL, `built_at_millis` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Three NOT NULL columns keyed on the text id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `character_sketch` (`id` TEXT NOT NULL, `sketch_text` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Two NOT NULL columns keyed on city_key, so there is at most one refs_json per key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `city_representative_override` (`city_key` TEXT NOT NULL, `refs_json` TEXT NOT NULL, PRIMARY KEY(`city_key`))");
        // Sixteen columns keyed on id; photo_cap, variant_json and published_draft_token may be
        // NULL and the other thirteen are required with no defaults.
        db.execSQL("CREATE TABLE IF NOT EXISTS `memoir_generation` (`id` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `source_job_id` TEXT NOT NULL, `variant_id` TEXT NOT NULL, `title` TEXT NOT NULL, `cover_ref` TEXT NOT NULL, `style` TEXT NOT NULL, `length_preset` TEXT NOT NULL, `photo_cap` INTEGER, `billing_mode` TEXT NOT NULL, `credits_charged` INTEGER NOT NULL, `selected_years_json` TEXT NOT NULL, `ordered_photo_refs_json` TEXT NOT NULL, `blocks_json` TEXT NOT NULL, `variant_json` TEXT, `published_draft_token` TEXT, PRIMARY KEY(`id`))");
        // Twelve columns keyed on id. The year, month and day are three separate nullable INTEGER
        // columns, alongside nullable platform_raw, location and post_date_override_millis; the
        // other six are NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `memoir_material_entries` (`id` TEXT NOT NULL, `source_screenshot_ref` TEXT NOT NULL, `platform_raw` TEXT, `caption` TEXT NOT NULL, `location` TEXT, `determined_year` INTEGER, `determined_month` INTEGER, `determined_day` INTEGER, `post_date_override_millis` INTEGER, `captured_at_millis` INTEGER NOT NULL, `use_for_style_learning` INTEGER NOT NULL, `created_at_millis` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // A single-column table whose primary key is its only column: a row's presence is the
        // whole record, and inserting the same screenshot_ref twice violates the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `memoir_screenshot_ignore` (`screenshot_ref` TEXT NOT NULL, PRIMARY KEY(`screenshot_ref`))");
        // Keyed on the text pair_key rather than on (media_id_a, media_id_b), so whether a pair
        // and its reverse count as one row depends on how callers build pair_key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `duplicate_pair_rejects` (`pair_key` TEXT NOT NULL, `media_id_a` INTEGER NOT NULL, `media_id_b` INTEGER NOT NULL, `created_at_millis` INTEGER NOT NULL, PRIMARY KEY(`pair_key`))");
        // Keyed on media_id, so each media id links to at most one poi_key at a time.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wishlist_photo_links` (`media_id` INTEGER NOT NULL, `poi_key` TEXT NOT NULL, `poi_display_name` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, PRIMARY KEY(`media_id`))");
        // Non-unique index on poi_key: many media ids may share one key, and validation expects
        // this exact index name.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wishlist_photo_links_poi_key` ON `wishlist_photo_links` (`poi_key`)");
        // Composite key (poi_key, media_id): one media id may be rejected for several keys, but
        // each pair is stored once.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wishlist_photo_rejects` (`poi_key` TEXT NOT NULL, `media_id` INTEGER NOT NULL, `created_at_millis` INTEGER NOT NULL, PRIMARY KEY(`poi_key`, `media_id`))");
        // Fourteen columns keyed on mediaId; five are NOT NULL and the user-entered text and the
        // four coordinate columns may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `place_recognition_records` (`mediaId` INTEGER NOT NULL, `image_sha256` TEXT NOT NULL, `recognized` INTEGER NOT NULL, `payload_json` TEXT NOT NULL, `updated_at_millis` INTEGER NOT NULL, `user_country` TEXT, `user_province` TEXT, `user_city` TEXT, `user_note` TEXT, `dismissed_candidate_keys` TEXT, `written_latitude` REAL, `written_longitude` REAL, `previous_latitude` REAL, `previous_longitude` REAL, PRIMARY KEY(`mediaId`))");
        // Ten columns keyed on id. geocoding_attempts, manual_attempts and geocoding_version
        // default to 0; iso_country_code and geocoded_at_millis may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `geocoding_clusters` (`id` TEXT NOT NULL, `center_latitude` REAL NOT NULL, `center_longitude` REAL NOT NULL, `geocoding_state` TEXT NOT NULL, `geocoding_attempts` INTEGER NOT NULL DEFAULT 0, `manual_attempts` INTEGER NOT NULL DEFAULT 0, `geocoding_version` INTEGER NOT NULL DEFAULT 0, `iso_country_code` TEXT, `names_json` TEXT NOT NULL, `geocoded_at_millis` INTEGER, PRIMARY KEY(`id`))");
        // Key order is (clusterId, mediaId), the reverse of photo_faces, and embedding here is a
        // NOT NULL BLOB, whereas photo_faces allows NULL. The validation block gives clusterId
        // position 1 and mediaId position 2 to match.
        db.execSQL("CREATE TABLE IF NOT EXISTS `person_sface_references` (`clusterId` TEXT NOT NULL, `mediaId` INTEGER NOT NULL, `embedding` BLOB NOT NULL, PRIMARY KEY(`clusterId`, `mediaId`))");
        // Room's bookkeeping table, created with the schema; it is not among the thirty tables,
        // and dropAllTables leaves it in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with a fixed id keeps one row even when createAllTables runs again
        // after a destructive rebuild. The hash literal must match the first hash passed to
        // RoomOpenHelper below; otherwise the next open sees a different stored hash and Room
        // refuses the file.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2fb56c2242c3091ced5afbd5f8e1e47f')");
      }

      // Used when Room rebuilds the schema destructively: each table goes, then registered
      // callbacks are told. Dropping a table also removes its indexes, so the two CREATE INDEX
      // statements need no DROP of their own.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // IF EXISTS lets a file holding only part of the tables be dropped without error; with no
        // foreign keys declared, the drop order has no effect.
        db.execSQL("DROP TABLE IF EXISTS `local_asset_records`");
        db.execSQL("DROP TABLE IF EXISTS `print_queue_items`");
        db.execSQL("DROP TABLE IF EXISTS `person_clusters`");
        db.execSQL("DROP TABLE IF EXISTS `geocoding_cache`");
        db.execSQL("DROP TABLE IF EXISTS `photo_faces`");
        db.execSQL("DROP TABLE IF EXISTS `cluster_server_links`");
        db.execSQL("DROP TABLE IF EXISTS `album_lifecycle_batches`");
        db.execSQL("DROP TABLE IF EXISTS `published_records`");
        db.execSQL("DROP TABLE IF EXISTS `style_personas`");
        db.execSQL("DROP TABLE IF EXISTS `social_style_profiles`");
        db.execSQL("DROP TABLE IF EXISTS `caption_publish_sessions`");
        db.execSQL("DROP TABLE IF EXISTS `caption_generation_batches`");
        db.execSQL("DROP TABLE IF EXISTS `album_description_batches`");
        db.execSQL("DROP TABLE IF EXISTS `weather_snapshots`");
        db.execSQL("DROP TABLE IF EXISTS `user_places`");
        db.execSQL("DROP TABLE IF EXISTS `session_asset_places`");
        db.execSQL("DROP TABLE IF EXISTS `scene_topology_ops`");
        db.execSQL("DROP TABLE IF EXISTS `persona_product_photos`");
        db.execSQL("DROP TABLE IF EXISTS `memory_timeline`");
        db.execSQL("DROP TABLE IF EXISTS `character_sketch`");
        db.execSQL("DROP TABLE IF EXISTS `city_representative_override`");
        db.execSQL("DROP TABLE IF EXISTS `memoir_generation`");
        db.execSQL("DROP TABLE IF EXISTS `memoir_material_entries`");
        db.execSQL("DROP TABLE IF EXISTS `memoir_screenshot_ignore`");
        db.execSQL("DROP TABLE IF EXISTS `duplicate_pair_rejects`");
        db.execSQL("DROP TABLE IF EXISTS `wishlist_photo_links`");
        db.execSQL("DROP TABLE IF EXISTS `wishlist_photo_rejects`");
        db.execSQL("DROP TABLE IF EXISTS `place_recognition_records`");
        db.execSQL("DROP TABLE IF EXISTS `geocoding_clusters`");
        db.execSQL("DROP TABLE IF EXISTS `person_sface_references`");
        // mCallbacks is read once into a local so the loop works on one list reference; it may be
        // null when no callbacks were registered, hence the check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Runs after every DROP, so callbacks see a database with none of the thirty tables,
            // before createAllTables rebuilds them.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // RoomOpenHelper calls this after createAllTables on a new file; the delegate adds no rows
      // of its own and only forwards to the registered callbacks.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open after creation or migration. The order matters: the connection is
      // stored first, then the invalidation tracker is prepared on it, and only then do callbacks
      // run, so the tracker is ready before any callback touches the database.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the open connection in RoomDatabase state so later work in the base class can
        // find it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Drops FTS sync triggers before migrations run; none of the tables created by this
        // delegate is a virtual FTS table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty: no step runs after migrations.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks, table by table, that the file matches the schema this code expects. For each table
      // it builds a TableInfo from the expected columns, an empty foreign-key set and any indexes,
      // reads the real one with TableInfo.read, and compares them. The first difference returns a
      // failed result whose text shows both sides; later tables are then not checked. Room rejects
      // the open when the result is invalid.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected columns of local_asset_records. The map's initial capacity is the column count,
        // 49; a wrong figure would only change resizing, not the check. The map must hold exactly
        // the columns of the CREATE statement, since an extra or missing entry makes the
        // comparison fail.
        final HashMap<String, TableInfo.Column> _columnsLocalAssetRecords = new HashMap<String, TableInfo.Column>(49);
        // Arguments are name, declared type, NOT NULL flag, primary-key position, default SQL text
        // and origin. Position 1 marks mediaId as the first and only key column; 0 means the
        // column is not in the key.
        _columnsLocalAssetRecords.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("dateTakenMillis", new TableInfo.Column("dateTakenMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is given as SQL text with its quotes, "''", the same form as DEFAULT '' in
        // the CREATE statement. Writing it as an empty Java string instead would not match.
        _columnsLocalAssetRecords.put("exif_hash", new TableInfo.Column("exif_hash", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("pHash", new TableInfo.Column("pHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("clip_embedding", new TableInfo.Column("clip_embedding", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("duplicate_group_id", new TableInfo.Column("duplicate_group_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("burst_group_id", new TableInfo.Column("burst_group_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("burst_representative", new TableInfo.Column("burst_representative", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("user_burst_detached", new TableInfo.Column("user_burst_detached", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("user_burst_representative_override", new TableInfo.Column("user_burst_representative_override", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("duplicate_representative", new TableInfo.Column("duplicate_representative", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("indexed_at", new TableInfo.Column("indexed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("server_fingerprint_id", new TableInfo.Column("server_fingerprint_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("server_synced_at", new TableInfo.Column("server_synced_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("should_fold", new TableInfo.Column("should_fold", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("content_kind_raw", new TableInfo.Column("content_kind_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("user_content_kind_locked", new TableInfo.Column("user_content_kind_locked", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("user_marked_as_photo", new TableInfo.Column("user_marked_as_photo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("user_override_raw", new TableInfo.Column("user_override_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("memory_score", new TableInfo.Column("memory_score", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("document_score", new TableInfo.Column("document_score", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("fold_reasons_json", new TableInfo.Column("fold_reasons_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("scene_memory_score_raw", new TableInfo.Column("scene_memory_score_raw", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("scene_document_score_raw", new TableInfo.Column("scene_document_score_raw", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("vision_top_labels_json", new TableInfo.Column("vision_top_labels_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("content_classifier_version", new TableInfo.Column("content_classifier_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("classify_revision", new TableInfo.Column("classify_revision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("place_name", new TableInfo.Column("place_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("place_cluster_display_name", new TableInfo.Column("place_cluster_display_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("user_hidden_at", new TableInfo.Column("user_hidden_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("printed_at", new TableInfo.Column("printed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("print_order_id", new TableInfo.Column("print_order_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("print_source_raw", new TableInfo.Column("print_source_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("face_count", new TableInfo.Column("face_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("face_index_version", new TableInfo.Column("face_index_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("is_blurry", new TableInfo.Column("is_blurry", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("has_closed_eyes", new TableInfo.Column("has_closed_eyes", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("is_live_photo", new TableInfo.Column("is_live_photo", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("is_favorite", new TableInfo.Column("is_favorite", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("color_feature_blob", new TableInfo.Column("color_feature_blob", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("place_metadata_fingerprint", new TableInfo.Column("place_metadata_fingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("place_metadata_confirmed_at", new TableInfo.Column("place_metadata_confirmed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalAssetRecords.put("place_cluster_id", new TableInfo.Column("place_cluster_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No table in this schema declares foreign keys, so every expected foreign-key set is
        // empty; a FOREIGN KEY added to a CREATE statement would need a matching entry here.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalAssetRecords = new HashSet<TableInfo.ForeignKey>(0);
        // Empty index set: local_asset_records has no secondary index, and an index created on it
        // by a migration would make validation fail.
        final HashSet<TableInfo.Index> _indicesLocalAssetRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalAssetRecords = new TableInfo("local_asset_records", _columnsLocalAssetRecords, _foreignKeysLocalAssetRecords, _indicesLocalAssetRecords);
        // Reads the table's real structure from the open file. If the table is missing, the read
        // info has no columns, so the comparison below fails and the message shows an empty Found
        // part.
        final TableInfo _existingLocalAssetRecords = TableInfo.read(db, "local_asset_records");
        // One equals call checks name, columns, foreign keys and indexes together.
        if (!_infoLocalAssetRecords.equals(_existingLocalAssetRecords)) {
          // The message names the table and the entity class, then prints the expected and found
          // structures in full, which is what a developer sees when a migration left the file out
          // of step.
          return new RoomOpenHelper.ValidationResult(false, "local_asset_records(com.sysatra.core.database.LocalAssetEntity).\n"
                  + " Expected:\n" + _infoLocalAssetRecords + "\n"
                  + " Found:\n" + _existingLocalAssetRecords);
        }
        // print_queue_items: three required INTEGER columns, mediaId at key position 1.
        final HashMap<String, TableInfo.Column> _columnsPrintQueueItems = new HashMap<String, TableInfo.Column>(3);
        _columnsPrintQueueItems.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueueItems.put("addedAtMillis", new TableInfo.Column("addedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueueItems.put("batch_index", new TableInfo.Column("batch_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrintQueueItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrintQueueItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrintQueueItems = new TableInfo("print_queue_items", _columnsPrintQueueItems, _foreignKeysPrintQueueItems, _indicesPrintQueueItems);
        final TableInfo _existingPrintQueueItems = TableInfo.read(db, "print_queue_items");
        if (!_infoPrintQueueItems.equals(_existingPrintQueueItems)) {
          return new RoomOpenHelper.ValidationResult(false, "print_queue_items(com.sysatra.core.database.PrintQueueEntity).\n"
                  + " Expected:\n" + _infoPrintQueueItems + "\n"
                  + " Found:\n" + _existingPrintQueueItems);
        }
        // person_clusters: seven columns. tier expects the default "'uncertain'" and
        // user_confirmed "0", matching the CREATE text exactly.
        final HashMap<String, TableInfo.Column> _columnsPersonClusters = new HashMap<String, TableInfo.Column>(7);
        _columnsPersonClusters.put("clusterId", new TableInfo.Column("clusterId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonClusters.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonClusters.put("faceCount", new TableInfo.Column("faceCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonClusters.put("isHidden", new TableInfo.Column("isHidden", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonClusters.put("centroid_embedding", new TableInfo.Column("centroid_embedding", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonClusters.put("tier", new TableInfo.Column("tier", "TEXT", true, 0, "'uncertain'", TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonClusters.put("user_confirmed", new TableInfo.Column("user_confirmed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPersonClusters = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPersonClusters = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPersonClusters = new TableInfo("person_clusters", _columnsPersonClusters, _foreignKeysPersonClusters, _indicesPersonClusters);
        final TableInfo _existingPersonClusters = TableInfo.read(db, "person_clusters");
        if (!_infoPersonClusters.equals(_existingPersonClusters)) {
          return new RoomOpenHelper.ValidationResult(false, "person_clusters(com.sysatra.core.database.PersonClusterEntity).\n"
                  + " Expected:\n" + _infoPersonClusters + "\n"
                  + " Found:\n" + _existingPersonClusters);
        }
        // geocoding_cache: nine columns; only gridKey and geocoding_attempts are marked NOT NULL,
        // and the latter expects default "0".
        final HashMap<String, TableInfo.Column> _columnsGeocodingCache = new HashMap<String, TableInfo.Column>(9);
        _columnsGeocodingCache.put("gridKey", new TableInfo.Column("gridKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingCache.put("adminArea", new TableInfo.Column("adminArea", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingCache.put("locality", new TableInfo.Column("locality", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingCache.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingCache.put("iso_country_code", new TableInfo.Column("iso_country_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingCache.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingCache.put("geocoding_state", new TableInfo.Column("geocoding_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingCache.put("sub_administrative_area", new TableInfo.Column("sub_administrative_area", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingCache.put("geocoding_attempts", new TableInfo.Column("geocoding_attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeocodingCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeocodingCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeocodingCache = new TableInfo("geocoding_cache", _columnsGeocodingCache, _foreignKeysGeocodingCache, _indicesGeocodingCache);
        final TableInfo _existingGeocodingCache = TableInfo.read(db, "geocoding_cache");
        if (!_infoGeocodingCache.equals(_existingGeocodingCache)) {
          return new RoomOpenHelper.ValidationResult(false, "geocoding_cache(com.sysatra.core.database.GeocodingCacheEntity).\n"
                  + " Expected:\n" + _infoGeocodingCache + "\n"
                  + " Found:\n" + _existingGeocodingCache);
        }
        // photo_faces: key positions 1 for mediaId and 2 for clusterId follow the order in PRIMARY
        // KEY(`mediaId`, `clusterId`). Had the CREATE statement listed clusterId first, the file
        // would report clusterId at position 1 and this check would fail.
        final HashMap<String, TableInfo.Column> _columnsPhotoFaces = new HashMap<String, TableInfo.Column>(8);
        _columnsPhotoFaces.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoFaces.put("clusterId", new TableInfo.Column("clusterId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoFaces.put("bbox_left", new TableInfo.Column("bbox_left", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoFaces.put("bbox_top", new TableInfo.Column("bbox_top", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoFaces.put("bbox_right", new TableInfo.Column("bbox_right", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoFaces.put("bbox_bottom", new TableInfo.Column("bbox_bottom", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoFaces.put("quality_score", new TableInfo.Column("quality_score", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoFaces.put("embedding", new TableInfo.Column("embedding", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoFaces = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotoFaces = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhotoFaces = new TableInfo("photo_faces", _columnsPhotoFaces, _foreignKeysPhotoFaces, _indicesPhotoFaces);
        final TableInfo _existingPhotoFaces = TableInfo.read(db, "photo_faces");
        if (!_infoPhotoFaces.equals(_existingPhotoFaces)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_faces(com.sysatra.core.database.PhotoFaceEntity).\n"
                  + " Expected:\n" + _infoPhotoFaces + "\n"
                  + " Found:\n" + _existingPhotoFaces);
        }
        // cluster_server_links: familyId at key position 1, clusterId at 2, all three NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsClusterServerLinks = new HashMap<String, TableInfo.Column>(3);
        _columnsClusterServerLinks.put("familyId", new TableInfo.Column("familyId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClusterServerLinks.put("clusterId", new TableInfo.Column("clusterId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsClusterServerLinks.put("server_person_id", new TableInfo.Column("server_person_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysClusterServerLinks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesClusterServerLinks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoClusterServerLinks = new TableInfo("cluster_server_links", _columnsClusterServerLinks, _foreignKeysClusterServerLinks, _indicesClusterServerLinks);
        final TableInfo _existingClusterServerLinks = TableInfo.read(db, "cluster_server_links");
        if (!_infoClusterServerLinks.equals(_existingClusterServerLinks)) {
          return new RoomOpenHelper.ValidationResult(false, "cluster_server_links(com.sysatra.core.database.ClusterServerLinkEntity).\n"
                  + " Expected:\n" + _infoClusterServerLinks + "\n"
                  + " Found:\n" + _existingClusterServerLinks);
        }
        // album_lifecycle_batches: eleven columns, batch_id as the sole key, five nullable.
        final HashMap<String, TableInfo.Column> _columnsAlbumLifecycleBatches = new HashMap<String, TableInfo.Column>(11);
        _columnsAlbumLifecycleBatches.put("batch_id", new TableInfo.Column("batch_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLifecycleBatches.put("album_id", new TableInfo.Column("album_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLifecycleBatches.put("kind_raw", new TableInfo.Column("kind_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLifecycleBatches.put("photo_local_ids_json", new TableInfo.Column("photo_local_ids_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLifecycleBatches.put("photo_fingerprint_ids_json", new TableInfo.Column("photo_fingerprint_ids_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLifecycleBatches.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLifecycleBatches.put("acked_at_millis", new TableInfo.Column("acked_at_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLifecycleBatches.put("dismissed_at_millis", new TableInfo.Column("dismissed_at_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLifecycleBatches.put("hidden_until_millis", new TableInfo.Column("hidden_until_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLifecycleBatches.put("contributor_user_id", new TableInfo.Column("contributor_user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumLifecycleBatches.put("inference_profile_raw", new TableInfo.Column("inference_profile_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlbumLifecycleBatches = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlbumLifecycleBatches = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbumLifecycleBatches = new TableInfo("album_lifecycle_batches", _columnsAlbumLifecycleBatches, _foreignKeysAlbumLifecycleBatches, _indicesAlbumLifecycleBatches);
        final TableInfo _existingAlbumLifecycleBatches = TableInfo.read(db, "album_lifecycle_batches");
        if (!_infoAlbumLifecycleBatches.equals(_existingAlbumLifecycleBatches)) {
          return new RoomOpenHelper.ValidationResult(false, "album_lifecycle_batches(com.sysatra.core.database.AlbumLifecycleBatchEntity).\n"
                  + " Expected:\n" + _infoAlbumLifecycleBatches + "\n"
                  + " Found:\n" + _existingAlbumLifecycleBatches);
        }
        // published_records: twelve columns, no defaults, four nullable.
        final HashMap<String, TableInfo.Column> _columnsPublishedRecords = new HashMap<String, TableInfo.Column>(12);
        _columnsPublishedRecords.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("platform_raw", new TableInfo.Column("platform_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("published_at_millis", new TableInfo.Column("published_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("rendition_ref", new TableInfo.Column("rendition_ref", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("source_fingerprint_id", new TableInfo.Column("source_fingerprint_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("caption_text", new TableInfo.Column("caption_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("draft_id", new TableInfo.Column("draft_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("batch_id", new TableInfo.Column("batch_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("sort_index", new TableInfo.Column("sort_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("confirmed_by_user", new TableInfo.Column("confirmed_by_user", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("source_raw", new TableInfo.Column("source_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPublishedRecords.put("persona_id_raw", new TableInfo.Column("persona_id_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPublishedRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPublishedRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPublishedRecords = new TableInfo("published_records", _columnsPublishedRecords, _foreignKeysPublishedRecords, _indicesPublishedRecords);
        final TableInfo _existingPublishedRecords = TableInfo.read(db, "published_records");
        if (!_infoPublishedRecords.equals(_existingPublishedRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "published_records(com.sysatra.core.database.PublishedRecordEntity).\n"
                  + " Expected:\n" + _infoPublishedRecords + "\n"
                  + " Found:\n" + _existingPublishedRecords);
        }
        // style_personas: 26 columns; eight carry defaults written as SQL literals, such as
        // "'none'" and "'[]'".
        final HashMap<String, TableInfo.Column> _columnsStylePersonas = new HashMap<String, TableInfo.Column>(26);
        _columnsStylePersonas.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("emoji", new TableInfo.Column("emoji", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_content_focus_raw", new TableInfo.Column("publish_content_focus_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_audience_raw", new TableInfo.Column("publish_audience_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_taboos_raw", new TableInfo.Column("publish_taboos_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_brief", new TableInfo.Column("publish_brief", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_discloses_people_names", new TableInfo.Column("publish_discloses_people_names", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_style_examples_raw", new TableInfo.Column("publish_style_examples_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_style_example_archetypes_raw", new TableInfo.Column("publish_style_example_archetypes_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_layout_style_raw", new TableInfo.Column("publish_layout_style_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_caption_archetype_raw", new TableInfo.Column("publish_caption_archetype_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_detail_level_raw", new TableInfo.Column("publish_detail_level_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("publish_products_raw", new TableInfo.Column("publish_products_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("persona_prompt", new TableInfo.Column("persona_prompt", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("product_mode", new TableInfo.Column("product_mode", "TEXT", true, 0, "'none'", TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("questionnaire_negative_constraints_raw", new TableInfo.Column("questionnaire_negative_constraints_raw", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("preferred_length_raw", new TableInfo.Column("preferred_length_raw", "TEXT", true, 0, "'standard'", TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("voice_preset_raw", new TableInfo.Column("voice_preset_raw", "TEXT", true, 0, "'natural'", TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("shop_cards_raw", new TableInfo.Column("shop_cards_raw", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("remote_id", new TableInfo.Column("remote_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("synced_at_millis", new TableInfo.Column("synced_at_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("questionnaire_selections_raw", new TableInfo.Column("questionnaire_selections_raw", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsStylePersonas.put("source_template_id", new TableInfo.Column("source_template_id", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStylePersonas = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStylePersonas = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStylePersonas = new TableInfo("style_personas", _columnsStylePersonas, _foreignKeysStylePersonas, _indicesStylePersonas);
        final TableInfo _existingStylePersonas = TableInfo.read(db, "style_personas");
        if (!_infoStylePersonas.equals(_existingStylePersonas)) {
          return new RoomOpenHelper.ValidationResult(false, "style_personas(com.sysatra.core.database.StylePersonaEntity).\n"
                  + " Expected:\n" + _infoStylePersonas + "\n"
                  + " Found:\n" + _existingStylePersonas);
        }
        // social_style_profiles: eleven columns keyed on scopeKey; the four REAL columns are
        // required with no default.
        final HashMap<String, TableInfo.Column> _columnsSocialStyleProfiles = new HashMap<String, TableInfo.Column>(11);
        _columnsSocialStyleProfiles.put("scopeKey", new TableInfo.Column("scopeKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSocialStyleProfiles.put("tone_descriptor", new TableInfo.Column("tone_descriptor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSocialStyleProfiles.put("emoji_density", new TableInfo.Column("emoji_density", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSocialStyleProfiles.put("avg_caption_chars", new TableInfo.Column("avg_caption_chars", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSocialStyleProfiles.put("avg_images_per_post", new TableInfo.Column("avg_images_per_post", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSocialStyleProfiles.put("beautify_intensity", new TableInfo.Column("beautify_intensity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSocialStyleProfiles.put("subject_affinity_raw", new TableInfo.Column("subject_affinity_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSocialStyleProfiles.put("disliked_phrasing_json", new TableInfo.Column("disliked_phrasing_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSocialStyleProfiles.put("dropped_hashtags_json", new TableInfo.Column("dropped_hashtags_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSocialStyleProfiles.put("sample_count", new TableInfo.Column("sample_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSocialStyleProfiles.put("last_rebuilt_at_millis", new TableInfo.Column("last_rebuilt_at_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSocialStyleProfiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSocialStyleProfiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSocialStyleProfiles = new TableInfo("social_style_profiles", _columnsSocialStyleProfiles, _foreignKeysSocialStyleProfiles, _indicesSocialStyleProfiles);
        final TableInfo _existingSocialStyleProfiles = TableInfo.read(db, "social_style_profiles");
        if (!_infoSocialStyleProfiles.equals(_existingSocialStyleProfiles)) {
          return new RoomOpenHelper.ValidationResult(false, "social_style_profiles(com.sysatra.core.database.SocialStyleProfileEntity).\n"
                  + " Expected:\n" + _infoSocialStyleProfiles + "\n"
                  + " Found:\n" + _existingSocialStyleProfiles);
        }
        // caption_publish_sessions: 21 columns; credits_paid is the only one with a default.
        final HashMap<String, TableInfo.Column> _columnsCaptionPublishSessions = new HashMap<String, TableInfo.Column>(21);
        _columnsCaptionPublishSessions.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("delivered_at_millis", new TableInfo.Column("delivered_at_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("platform_raw", new TableInfo.Column("platform_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("final_caption_text", new TableInfo.Column("final_caption_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("ordered_refs_raw", new TableInfo.Column("ordered_refs_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("persona_id_raw", new TableInfo.Column("persona_id_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("deliver_batch_id_raw", new TableInfo.Column("deliver_batch_id_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("generation_batch_count", new TableInfo.Column("generation_batch_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("preview_channel_raw", new TableInfo.Column("preview_channel_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("collapsed_groups_json", new TableInfo.Column("collapsed_groups_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("draft_pool_pinned_refs_raw", new TableInfo.Column("draft_pool_pinned_refs_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("use_weather_in_copy", new TableInfo.Column("use_weather_in_copy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("weather_snapshot_id_raw", new TableInfo.Column("weather_snapshot_id_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("use_multi_place", new TableInfo.Column("use_multi_place", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("place_label", new TableInfo.Column("place_label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("user_place_id_raw", new TableInfo.Column("user_place_id_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("inferred_place_labels_json", new TableInfo.Column("inferred_place_labels_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("facts_json", new TableInfo.Column("facts_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("credits_paid", new TableInfo.Column("credits_paid", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionPublishSessions.put("advanced_grouping_json", new TableInfo.Column("advanced_grouping_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCaptionPublishSessions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCaptionPublishSessions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCaptionPublishSessions = new TableInfo("caption_publish_sessions", _columnsCaptionPublishSessions, _foreignKeysCaptionPublishSessions, _indicesCaptionPublishSessions);
        final TableInfo _existingCaptionPublishSessions = TableInfo.read(db, "caption_publish_sessions");
        if (!_infoCaptionPublishSessions.equals(_existingCaptionPublishSessions)) {
          return new RoomOpenHelper.ValidationResult(false, "caption_publish_sessions(com.sysatra.core.database.CaptionPublishSessionEntity).\n"
                  + " Expected:\n" + _infoCaptionPublishSessions + "\n"
                  + " Found:\n" + _existingCaptionPublishSessions);
        }
        // caption_generation_batches: six required columns with generation_id as the key.
        final HashMap<String, TableInfo.Column> _columnsCaptionGenerationBatches = new HashMap<String, TableInfo.Column>(6);
        _columnsCaptionGenerationBatches.put("generation_id", new TableInfo.Column("generation_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionGenerationBatches.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionGenerationBatches.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionGenerationBatches.put("batch_index", new TableInfo.Column("batch_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionGenerationBatches.put("generated_at_platform_raw", new TableInfo.Column("generated_at_platform_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptionGenerationBatches.put("pack_json", new TableInfo.Column("pack_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCaptionGenerationBatches = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCaptionGenerationBatches = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCaptionGenerationBatches = new TableInfo("caption_generation_batches", _columnsCaptionGenerationBatches, _foreignKeysCaptionGenerationBatches, _indicesCaptionGenerationBatches);
        final TableInfo _existingCaptionGenerationBatches = TableInfo.read(db, "caption_generation_batches");
        if (!_infoCaptionGenerationBatches.equals(_existingCaptionGenerationBatches)) {
          return new RoomOpenHelper.ValidationResult(false, "caption_generation_batches(com.sysatra.core.database.CaptionGenerationBatchEntity).\n"
                  + " Expected:\n" + _infoCaptionGenerationBatches + "\n"
                  + " Found:\n" + _existingCaptionGenerationBatches);
        }
        // album_description_batches: five required columns; no index on album_id is expected.
        final HashMap<String, TableInfo.Column> _columnsAlbumDescriptionBatches = new HashMap<String, TableInfo.Column>(5);
        _columnsAlbumDescriptionBatches.put("generation_id", new TableInfo.Column("generation_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumDescriptionBatches.put("album_id", new TableInfo.Column("album_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumDescriptionBatches.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumDescriptionBatches.put("batch_index", new TableInfo.Column("batch_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlbumDescriptionBatches.put("pack_json", new TableInfo.Column("pack_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlbumDescriptionBatches = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlbumDescriptionBatches = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbumDescriptionBatches = new TableInfo("album_description_batches", _columnsAlbumDescriptionBatches, _foreignKeysAlbumDescriptionBatches, _indicesAlbumDescriptionBatches);
        final TableInfo _existingAlbumDescriptionBatches = TableInfo.read(db, "album_description_batches");
        if (!_infoAlbumDescriptionBatches.equals(_existingAlbumDescriptionBatches)) {
          return new RoomOpenHelper.ValidationResult(false, "album_description_batches(com.sysatra.core.database.AlbumDescriptionBatchEntity).\n"
                  + " Expected:\n" + _infoAlbumDescriptionBatches + "\n"
                  + " Found:\n" + _existingAlbumDescriptionBatches);
        }
        // weather_snapshots: fourteen columns; latitude and longitude are required here, unlike in
        // user_places.
        final HashMap<String, TableInfo.Column> _columnsWeatherSnapshots = new HashMap<String, TableInfo.Column>(14);
        _columnsWeatherSnapshots.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("geohash6", new TableInfo.Column("geohash6", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("hour_start_utc_millis", new TableInfo.Column("hour_start_utc_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("temperature_c", new TableInfo.Column("temperature_c", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("weather_code", new TableInfo.Column("weather_code", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("precipitation_mm", new TableInfo.Column("precipitation_mm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("source_raw", new TableInfo.Column("source_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("schema_version", new TableInfo.Column("schema_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("fetched_at_millis", new TableInfo.Column("fetched_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("fetch_state_raw", new TableInfo.Column("fetch_state_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("last_error", new TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeatherSnapshots.put("next_retry_at_millis", new TableInfo.Column("next_retry_at_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWeatherSnapshots = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWeatherSnapshots = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWeatherSnapshots = new TableInfo("weather_snapshots", _columnsWeatherSnapshots, _foreignKeysWeatherSnapshots, _indicesWeatherSnapshots);
        final TableInfo _existingWeatherSnapshots = TableInfo.read(db, "weather_snapshots");
        if (!_infoWeatherSnapshots.equals(_existingWeatherSnapshots)) {
          return new RoomOpenHelper.ValidationResult(false, "weather_snapshots(com.sysatra.core.database.WeatherSnapshotEntity).\n"
                  + " Expected:\n" + _infoWeatherSnapshots + "\n"
                  + " Found:\n" + _existingWeatherSnapshots);
        }
        // user_places: six columns; latitude, longitude and category_raw are nullable.
        final HashMap<String, TableInfo.Column> _columnsUserPlaces = new HashMap<String, TableInfo.Column>(6);
        _columnsUserPlaces.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPlaces.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPlaces.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPlaces.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPlaces.put("category_raw", new TableInfo.Column("category_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserPlaces.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserPlaces = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserPlaces = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserPlaces = new TableInfo("user_places", _columnsUserPlaces, _foreignKeysUserPlaces, _indicesUserPlaces);
        final TableInfo _existingUserPlaces = TableInfo.read(db, "user_places");
        if (!_infoUserPlaces.equals(_existingUserPlaces)) {
          return new RoomOpenHelper.ValidationResult(false, "user_places(com.sysatra.core.database.UserPlaceEntity).\n"
                  + " Expected:\n" + _infoUserPlaces + "\n"
                  + " Found:\n" + _existingUserPlaces);
        }
        // session_asset_places: five required columns and no index, as in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsSessionAssetPlaces = new HashMap<String, TableInfo.Column>(5);
        _columnsSessionAssetPlaces.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionAssetPlaces.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionAssetPlaces.put("asset_ref", new TableInfo.Column("asset_ref", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionAssetPlaces.put("user_place_id", new TableInfo.Column("user_place_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionAssetPlaces.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSessionAssetPlaces = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSessionAssetPlaces = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSessionAssetPlaces = new TableInfo("session_asset_places", _columnsSessionAssetPlaces, _foreignKeysSessionAssetPlaces, _indicesSessionAssetPlaces);
        final TableInfo _existingSessionAssetPlaces = TableInfo.read(db, "session_asset_places");
        if (!_infoSessionAssetPlaces.equals(_existingSessionAssetPlaces)) {
          return new RoomOpenHelper.ValidationResult(false, "session_asset_places(com.sysatra.core.database.SessionAssetPlaceEntity).\n"
                  + " Expected:\n" + _infoSessionAssetPlaces + "\n"
                  + " Found:\n" + _existingSessionAssetPlaces);
        }
        // scene_topology_ops: six columns; attempt_count is required with no default.
        final HashMap<String, TableInfo.Column> _columnsSceneTopologyOps = new HashMap<String, TableInfo.Column>(6);
        _columnsSceneTopologyOps.put("op_id", new TableInfo.Column("op_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTopologyOps.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTopologyOps.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTopologyOps.put("attempt_count", new TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTopologyOps.put("last_attempt_at_millis", new TableInfo.Column("last_attempt_at_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTopologyOps.put("state_raw", new TableInfo.Column("state_raw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSceneTopologyOps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSceneTopologyOps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSceneTopologyOps = new TableInfo("scene_topology_ops", _columnsSceneTopologyOps, _foreignKeysSceneTopologyOps, _indicesSceneTopologyOps);
        final TableInfo _existingSceneTopologyOps = TableInfo.read(db, "scene_topology_ops");
        if (!_infoSceneTopologyOps.equals(_existingSceneTopologyOps)) {
          return new RoomOpenHelper.ValidationResult(false, "scene_topology_ops(com.sysatra.core.database.SceneTopologyOpEntity).\n"
                  + " Expected:\n" + _infoSceneTopologyOps + "\n"
                  + " Found:\n" + _existingSceneTopologyOps);
        }
        // persona_product_photos: eight columns plus the one index added below.
        final HashMap<String, TableInfo.Column> _columnsPersonaProductPhotos = new HashMap<String, TableInfo.Column>(8);
        _columnsPersonaProductPhotos.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonaProductPhotos.put("persona_id", new TableInfo.Column("persona_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonaProductPhotos.put("product_name", new TableInfo.Column("product_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonaProductPhotos.put("media_id", new TableInfo.Column("media_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonaProductPhotos.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonaProductPhotos.put("embedding_blob", new TableInfo.Column("embedding_blob", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonaProductPhotos.put("embedding_model_raw", new TableInfo.Column("embedding_model_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonaProductPhotos.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPersonaProductPhotos = new HashSet<TableInfo.ForeignKey>(0);
        // Capacity 1 because this table expects exactly one index.
        final HashSet<TableInfo.Index> _indicesPersonaProductPhotos = new HashSet<TableInfo.Index>(1);
        // The expected index must match by name, uniqueness flag false, column order persona_id
        // then product_name, and ASC for both. Recreating it under another name in a migration
        // would fail the comparison.
        _indicesPersonaProductPhotos.add(new TableInfo.Index("index_persona_product_photos_persona_id_product_name", false, Arrays.asList("persona_id", "product_name"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPersonaProductPhotos = new TableInfo("persona_product_photos", _columnsPersonaProductPhotos, _foreignKeysPersonaProductPhotos, _indicesPersonaProductPhotos);
        final TableInfo _existingPersonaProductPhotos = TableInfo.read(db, "persona_product_photos");
        if (!_infoPersonaProductPhotos.equals(_existingPersonaProductPhotos)) {
          return new RoomOpenHelper.ValidationResult(false, "persona_product_photos(com.sysatra.core.database.PersonaProductPhotoEntity).\n"
                  + " Expected:\n" + _infoPersonaProductPhotos + "\n"
                  + " Found:\n" + _existingPersonaProductPhotos);
        }
        // memory_timeline: five required columns with an INTEGER key.
        final HashMap<String, TableInfo.Column> _columnsMemoryTimeline = new HashMap<String, TableInfo.Column>(5);
        _columnsMemoryTimeline.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryTimeline.put("snapshot_json", new TableInfo.Column("snapshot_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryTimeline.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryTimeline.put("last_viewed_revision", new TableInfo.Column("last_viewed_revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryTimeline.put("built_at_millis", new TableInfo.Column("built_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemoryTimeline = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemoryTimeline = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMemoryTimeline = new TableInfo("memory_timeline", _columnsMemoryTimeline, _foreignKeysMemoryTimeline, _indicesMemoryTimeline);
        final TableInfo _existingMemoryTimeline = TableInfo.read(db, "memory_timeline");
        if (!_infoMemoryTimeline.equals(_existingMemoryTimeline)) {
          return new RoomOpenHelper.ValidationResult(false, "memory_timeline(com.sysatra.core.database.MemoryTimelineEntity).\n"
                  + " Expected:\n" + _infoMemoryTimeline + "\n"
                  + " Found:\n" + _existingMemoryTimeline);
        }
        // character_sketch: three required columns.
        final HashMap<String, TableInfo.Column> _columnsCharacterSketch = new HashMap<String, TableInfo.Column>(3);
        _columnsCharacterSketch.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCharacterSketch.put("sketch_text", new TableInfo.Column("sketch_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCharacterSketch.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCharacterSketch = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCharacterSketch = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCharacterSketch = new TableInfo("character_sketch", _columnsCharacterSketch, _foreignKeysCharacterSketch, _indicesCharacterSketch);
        final TableInfo _existingCharacterSketch = TableInfo.read(db, "character_sketch");
        if (!_infoCharacterSketch.equals(_existingCharacterSketch)) {
          return new RoomOpenHelper.ValidationResult(false, "character_sketch(com.sysatra.core.database.CharacterSketchEntity).\n"
                  + " Expected:\n" + _infoCharacterSketch + "\n"
                  + " Found:\n" + _existingCharacterSketch);
        }
        // city_representative_override: two required columns, city_key as the key.
        final HashMap<String, TableInfo.Column> _columnsCityRepresentativeOverride = new HashMap<String, TableInfo.Column>(2);
        _columnsCityRepresentativeOverride.put("city_key", new TableInfo.Column("city_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCityRepresentativeOverride.put("refs_json", new TableInfo.Column("refs_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCityRepresentativeOverride = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCityRepresentativeOverride = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCityRepresentativeOverride = new TableInfo("city_representative_override", _columnsCityRepresentativeOverride, _foreignKeysCityRepresentativeOverride, _indicesCityRepresentativeOverride);
        final TableInfo _existingCityRepresentativeOverride = TableInfo.read(db, "city_representative_override");
        if (!_infoCityRepresentativeOverride.equals(_existingCityRepresentativeOverride)) {
          return new RoomOpenHelper.ValidationResult(false, "city_representative_override(com.sysatra.core.database.CityRepresentativeOverrideEntity).\n"
                  + " Expected:\n" + _infoCityRepresentativeOverride + "\n"
                  + " Found:\n" + _existingCityRepresentativeOverride);
        }
        // memoir_generation: sixteen columns, three nullable.
        final HashMap<String, TableInfo.Column> _columnsMemoirGeneration = new HashMap<String, TableInfo.Column>(16);
        _columnsMemoirGeneration.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("source_job_id", new TableInfo.Column("source_job_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("variant_id", new TableInfo.Column("variant_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("cover_ref", new TableInfo.Column("cover_ref", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("style", new TableInfo.Column("style", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("length_preset", new TableInfo.Column("length_preset", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("photo_cap", new TableInfo.Column("photo_cap", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("billing_mode", new TableInfo.Column("billing_mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("credits_charged", new TableInfo.Column("credits_charged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("selected_years_json", new TableInfo.Column("selected_years_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("ordered_photo_refs_json", new TableInfo.Column("ordered_photo_refs_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("blocks_json", new TableInfo.Column("blocks_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("variant_json", new TableInfo.Column("variant_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirGeneration.put("published_draft_token", new TableInfo.Column("published_draft_token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemoirGeneration = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemoirGeneration = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMemoirGeneration = new TableInfo("memoir_generation", _columnsMemoirGeneration, _foreignKeysMemoirGeneration, _indicesMemoirGeneration);
        final TableInfo _existingMemoirGeneration = TableInfo.read(db, "memoir_generation");
        if (!_infoMemoirGeneration.equals(_existingMemoirGeneration)) {
          return new RoomOpenHelper.ValidationResult(false, "memoir_generation(com.sysatra.core.database.MemoirGenerationEntity).\n"
                  + " Expected:\n" + _infoMemoirGeneration + "\n"
                  + " Found:\n" + _existingMemoirGeneration);
        }
        // memoir_material_entries: twelve columns; the year, month and day parts are nullable
        // INTEGER columns.
        final HashMap<String, TableInfo.Column> _columnsMemoirMaterialEntries = new HashMap<String, TableInfo.Column>(12);
        _columnsMemoirMaterialEntries.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("source_screenshot_ref", new TableInfo.Column("source_screenshot_ref", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("platform_raw", new TableInfo.Column("platform_raw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("caption", new TableInfo.Column("caption", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("determined_year", new TableInfo.Column("determined_year", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("determined_month", new TableInfo.Column("determined_month", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("determined_day", new TableInfo.Column("determined_day", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("post_date_override_millis", new TableInfo.Column("post_date_override_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("captured_at_millis", new TableInfo.Column("captured_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("use_for_style_learning", new TableInfo.Column("use_for_style_learning", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoirMaterialEntries.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemoirMaterialEntries = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemoirMaterialEntries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMemoirMaterialEntries = new TableInfo("memoir_material_entries", _columnsMemoirMaterialEntries, _foreignKeysMemoirMaterialEntries, _indicesMemoirMaterialEntries);
        final TableInfo _existingMemoirMaterialEntries = TableInfo.read(db, "memoir_material_entries");
        if (!_infoMemoirMaterialEntries.equals(_existingMemoirMaterialEntries)) {
          return new RoomOpenHelper.ValidationResult(false, "memoir_material_entries(com.sysatra.core.database.MemoirMaterialEntryEntity).\n"
                  + " Expected:\n" + _infoMemoirMaterialEntries + "\n"
                  + " Found:\n" + _existingMemoirMaterialEntries);
        }
        // memoir_screenshot_ignore: a single column that is also the whole key.
        final HashMap<String, TableInfo.Column> _columnsMemoirScreenshotIgnore = new HashMap<String, TableInfo.Column>(1);
        _columnsMemoirScreenshotIgnore.put("screenshot_ref", new TableInfo.Column("screenshot_ref", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemoirScreenshotIgnore = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemoirScreenshotIgnore = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMemoirScreenshotIgnore = new TableInfo("memoir_screenshot_ignore", _columnsMemoirScreenshotIgnore, _foreignKeysMemoirScreenshotIgnore, _indicesMemoirScreenshotIgnore);
        final TableInfo _existingMemoirScreenshotIgnore = TableInfo.read(db, "memoir_screenshot_ignore");
        if (!_infoMemoirScreenshotIgnore.equals(_existingMemoirScreenshotIgnore)) {
          return new RoomOpenHelper.ValidationResult(false, "memoir_screenshot_ignore(com.sysatra.core.database.MemoirScreenshotIgnoreEntity).\n"
                  + " Expected:\n" + _infoMemoirScreenshotIgnore + "\n"
                  + " Found:\n" + _existingMemoirScreenshotIgnore);
        }
        // duplicate_pair_rejects: four required columns, pair_key as the key.
        final HashMap<String, TableInfo.Column> _columnsDuplicatePairRejects = new HashMap<String, TableInfo.Column>(4);
        _columnsDuplicatePairRejects.put("pair_key", new TableInfo.Column("pair_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDuplicatePairRejects.put("media_id_a", new TableInfo.Column("media_id_a", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDuplicatePairRejects.put("media_id_b", new TableInfo.Column("media_id_b", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDuplicatePairRejects.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDuplicatePairRejects = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDuplicatePairRejects = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDuplicatePairRejects = new TableInfo("duplicate_pair_rejects", _columnsDuplicatePairRejects, _foreignKeysDuplicatePairRejects, _indicesDuplicatePairRejects);
        final TableInfo _existingDuplicatePairRejects = TableInfo.read(db, "duplicate_pair_rejects");
        if (!_infoDuplicatePairRejects.equals(_existingDuplicatePairRejects)) {
          return new RoomOpenHelper.ValidationResult(false, "duplicate_pair_rejects(com.sysatra.core.database.DuplicatePairRejectEntity).\n"
                  + " Expected:\n" + _infoDuplicatePairRejects + "\n"
                  + " Found:\n" + _existingDuplicatePairRejects);
        }
        // wishlist_photo_links: four required columns plus the poi_key index added below.
        final HashMap<String, TableInfo.Column> _columnsWishlistPhotoLinks = new HashMap<String, TableInfo.Column>(4);
        _columnsWishlistPhotoLinks.put("media_id", new TableInfo.Column("media_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWishlistPhotoLinks.put("poi_key", new TableInfo.Column("poi_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWishlistPhotoLinks.put("poi_display_name", new TableInfo.Column("poi_display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWishlistPhotoLinks.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWishlistPhotoLinks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWishlistPhotoLinks = new HashSet<TableInfo.Index>(1);
        // Expects the non-unique single-column index on poi_key, ascending, under exactly this
        // name.
        _indicesWishlistPhotoLinks.add(new TableInfo.Index("index_wishlist_photo_links_poi_key", false, Arrays.asList("poi_key"), Arrays.asList("ASC")));
        final TableInfo _infoWishlistPhotoLinks = new TableInfo("wishlist_photo_links", _columnsWishlistPhotoLinks, _foreignKeysWishlistPhotoLinks, _indicesWishlistPhotoLinks);
        final TableInfo _existingWishlistPhotoLinks = TableInfo.read(db, "wishlist_photo_links");
        if (!_infoWishlistPhotoLinks.equals(_existingWishlistPhotoLinks)) {
          return new RoomOpenHelper.ValidationResult(false, "wishlist_photo_links(com.sysatra.core.database.WishlistPhotoLinkEntity).\n"
                  + " Expected:\n" + _infoWishlistPhotoLinks + "\n"
                  + " Found:\n" + _existingWishlistPhotoLinks);
        }
        // wishlist_photo_rejects: poi_key at key position 1 and media_id at 2, matching the
        // composite key's order.
        final HashMap<String, TableInfo.Column> _columnsWishlistPhotoRejects = new HashMap<String, TableInfo.Column>(3);
        _columnsWishlistPhotoRejects.put("poi_key", new TableInfo.Column("poi_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWishlistPhotoRejects.put("media_id", new TableInfo.Column("media_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWishlistPhotoRejects.put("created_at_millis", new TableInfo.Column("created_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWishlistPhotoRejects = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWishlistPhotoRejects = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWishlistPhotoRejects = new TableInfo("wishlist_photo_rejects", _columnsWishlistPhotoRejects, _foreignKeysWishlistPhotoRejects, _indicesWishlistPhotoRejects);
        final TableInfo _existingWishlistPhotoRejects = TableInfo.read(db, "wishlist_photo_rejects");
        if (!_infoWishlistPhotoRejects.equals(_existingWishlistPhotoRejects)) {
          return new RoomOpenHelper.ValidationResult(false, "wishlist_photo_rejects(com.sysatra.core.database.WishlistPhotoRejectEntity).\n"
                  + " Expected:\n" + _infoWishlistPhotoRejects + "\n"
                  + " Found:\n" + _existingWishlistPhotoRejects);
        }
        // place_recognition_records: fourteen columns, five of them required.
        final HashMap<String, TableInfo.Column> _columnsPlaceRecognitionRecords = new HashMap<String, TableInfo.Column>(14);
        _columnsPlaceRecognitionRecords.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("image_sha256", new TableInfo.Column("image_sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("recognized", new TableInfo.Column("recognized", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("updated_at_millis", new TableInfo.Column("updated_at_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("user_country", new TableInfo.Column("user_country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("user_province", new TableInfo.Column("user_province", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("user_city", new TableInfo.Column("user_city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("user_note", new TableInfo.Column("user_note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("dismissed_candidate_keys", new TableInfo.Column("dismissed_candidate_keys", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("written_latitude", new TableInfo.Column("written_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("written_longitude", new TableInfo.Column("written_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("previous_latitude", new TableInfo.Column("previous_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceRecognitionRecords.put("previous_longitude", new TableInfo.Column("previous_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaceRecognitionRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlaceRecognitionRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaceRecognitionRecords = new TableInfo("place_recognition_records", _columnsPlaceRecognitionRecords, _foreignKeysPlaceRecognitionRecords, _indicesPlaceRecognitionRecords);
        final TableInfo _existingPlaceRecognitionRecords = TableInfo.read(db, "place_recognition_records");
        if (!_infoPlaceRecognitionRecords.equals(_existingPlaceRecognitionRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "place_recognition_records(com.sysatra.core.database.PlaceRecognitionEntity).\n"
                  + " Expected:\n" + _infoPlaceRecognitionRecords + "\n"
                  + " Found:\n" + _existingPlaceRecognitionRecords);
        }
        // geocoding_clusters: ten columns; three INTEGER columns expect default "0".
        final HashMap<String, TableInfo.Column> _columnsGeocodingClusters = new HashMap<String, TableInfo.Column>(10);
        _columnsGeocodingClusters.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingClusters.put("center_latitude", new TableInfo.Column("center_latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingClusters.put("center_longitude", new TableInfo.Column("center_longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingClusters.put("geocoding_state", new TableInfo.Column("geocoding_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingClusters.put("geocoding_attempts", new TableInfo.Column("geocoding_attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingClusters.put("manual_attempts", new TableInfo.Column("manual_attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingClusters.put("geocoding_version", new TableInfo.Column("geocoding_version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingClusters.put("iso_country_code", new TableInfo.Column("iso_country_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingClusters.put("names_json", new TableInfo.Column("names_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeocodingClusters.put("geocoded_at_millis", new TableInfo.Column("geocoded_at_millis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeocodingClusters = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeocodingClusters = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeocodingClusters = new TableInfo("geocoding_clusters", _columnsGeocodingClusters, _foreignKeysGeocodingClusters, _indicesGeocodingClusters);
        final TableInfo _existingGeocodingClusters = TableInfo.read(db, "geocoding_clusters");
        if (!_infoGeocodingClusters.equals(_existingGeocodingClusters)) {
          return new RoomOpenHelper.ValidationResult(false, "geocoding_clusters(com.sysatra.core.database.GeocodingClusterEntity).\n"
                  + " Expected:\n" + _infoGeocodingClusters + "\n"
                  + " Found:\n" + _existingGeocodingClusters);
        }
        // person_sface_references: clusterId at position 1 and mediaId at 2, with embedding
        // required.
        final HashMap<String, TableInfo.Column> _columnsPersonSFaceReferences = new HashMap<String, TableInfo.Column>(3);
        _columnsPersonSFaceReferences.put("clusterId", new TableInfo.Column("clusterId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonSFaceReferences.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersonSFaceReferences.put("embedding", new TableInfo.Column("embedding", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPersonSFaceReferences = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPersonSFaceReferences = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPersonSFaceReferences = new TableInfo("person_sface_references", _columnsPersonSFaceReferences, _foreignKeysPersonSFaceReferences, _indicesPersonSFaceReferences);
        final TableInfo _existingPersonSFaceReferences = TableInfo.read(db, "person_sface_references");
        if (!_infoPersonSFaceReferences.equals(_existingPersonSFaceReferences)) {
          return new RoomOpenHelper.ValidationResult(false, "person_sface_references(com.sysatra.core.database.PersonSFaceReferenceEntity).\n"
                  + " Expected:\n" + _infoPersonSFaceReferences + "\n"
                  + " Found:\n" + _existingPersonSFaceReferences);
        }
        // Reached only when all thirty tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2fb56c2242c3091ced5afbd5f8e1e47f", "b59bf0ac7c7993b2ff73a93064358db4");
    // The helper configuration takes the context, the file name and the RoomOpenHelper callback. A
    // null name from the builder gives an in-memory database in the standard Android helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the builder's configuration, so the SQLite implementation in use is
    // chosen there, not here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose changes Room's tracker watches, so queries observing them are told when
  // rows change. A table created above but left out of this list would still work for reads and
  // writes, but its changes would not reach observers.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No entries: none of the tables is an FTS table with content shadow tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // No database views are declared, so no view maps to its base tables.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_asset_records","print_queue_items","person_clusters","geocoding_cache","photo_faces","cluster_server_links","album_lifecycle_batches","published_records","style_personas","social_style_profiles","caption_publish_sessions","caption_generation_batches","album_description_batches","weather_snapshots","user_places","session_asset_places","scene_topology_ops","persona_product_photos","memory_timeline","character_sketch","city_representative_override","memoir_generation","memoir_material_entries","memoir_screenshot_ignore","duplicate_pair_rejects","wishlist_photo_links","wishlist_photo_rejects","place_recognition_records","geocoding_clusters","person_sface_references");
  }

  // Deletes every row from the thirty tables while keeping the schema, then shrinks the file.
  // Fails on the main thread unless the builder allowed main-thread queries.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    // Takes the writable database before the transaction so the same connection runs the deletes,
    // the checkpoint and the VACUUM.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All thirty DELETEs run in one transaction: if any throws, setTransactionSuccessful is
      // skipped and endTransaction rolls every table back, so no table is left half wiped.
      super.beginTransaction();
      // With no foreign keys declared, the delete order does not matter; room_master_table is not
      // touched, so the identity hash survives the wipe.
      _db.execSQL("DELETE FROM `local_asset_records`");
      _db.execSQL("DELETE FROM `print_queue_items`");
      _db.execSQL("DELETE FROM `person_clusters`");
      _db.execSQL("DELETE FROM `geocoding_cache`");
      _db.execSQL("DELETE FROM `photo_faces`");
      _db.execSQL("DELETE FROM `cluster_server_links`");
      _db.execSQL("DELETE FROM `album_lifecycle_batches`");
      _db.execSQL("DELETE FROM `published_records`");
      _db.execSQL("DELETE FROM `style_personas`");
      _db.execSQL("DELETE FROM `social_style_profiles`");
      _db.execSQL("DELETE FROM `caption_publish_sessions`");
      _db.execSQL("DELETE FROM `caption_generation_batches`");
      _db.execSQL("DELETE FROM `album_description_batches`");
      _db.execSQL("DELETE FROM `weather_snapshots`");
      _db.execSQL("DELETE FROM `user_places`");
      _db.execSQL("DELETE FROM `session_asset_places`");
      _db.execSQL("DELETE FROM `scene_topology_ops`");
      _db.execSQL("DELETE FROM `persona_product_photos`");
      _db.execSQL("DELETE FROM `memory_timeline`");
      _db.execSQL("DELETE FROM `character_sketch`");
      _db.execSQL("DELETE FROM `city_representative_override`");
      _db.execSQL("DELETE FROM `memoir_generation`");
      _db.execSQL("DELETE FROM `memoir_material_entries`");
      _db.execSQL("DELETE FROM `memoir_screenshot_ignore`");
      _db.execSQL("DELETE FROM `duplicate_pair_rejects`");
      _db.execSQL("DELETE FROM `wishlist_photo_links`");
      _db.execSQL("DELETE FROM `wishlist_photo_rejects`");
      _db.execSQL("DELETE FROM `place_recognition_records`");
      _db.execSQL("DELETE FROM `geocoding_clusters`");
      _db.execSQL("DELETE FROM `person_sface_references`");
      // Marks the transaction for commit only after the last DELETE succeeded.
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs whether or not the deletes succeeded; after a failure, the
      // checkpoint and VACUUM below still run on the rolled-back data before the exception
      // propagates.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log back into the main file; the returned cursor
      // is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller had an outer
      // transaction open; in that case the rows are gone but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation requires, taken from that
  // implementation's static getRequiredConverters. Room checks this against the converters given
  // to the builder. The map has 29 entries, one per DAO accessor.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by the DAO interface, not by the _Impl class that supplies the list.
    _typeConvertersMap.put(LocalAssetDao.class, LocalAssetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PrintQueueDao.class, PrintQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PersonClusterDao.class, PersonClusterDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PhotoFaceDao.class, PhotoFaceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PersonSFaceReferenceDao.class, PersonSFaceReferenceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ClusterServerLinkDao.class, ClusterServerLinkDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GeocodingCacheDao.class, GeocodingCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GeocodingClusterDao.class, GeocodingClusterDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AlbumLifecycleBatchDao.class, AlbumLifecycleBatchDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PublishedRecordDao.class, PublishedRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StylePersonaDao.class, StylePersonaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SocialStyleProfileDao.class, SocialStyleProfileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CaptionPublishSessionDao.class, CaptionPublishSessionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CaptionGenerationBatchDao.class, CaptionGenerationBatchDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AlbumDescriptionBatchDao.class, AlbumDescriptionBatchDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WeatherSnapshotDao.class, WeatherSnapshotDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserPlaceDao.class, UserPlaceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SessionAssetPlaceDao.class, SessionAssetPlaceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SceneTopologyOpDao.class, SceneTopologyOpDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PersonaProductPhotoDao.class, PersonaProductPhotoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemoryTimelineDao.class, MemoryTimelineDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CharacterSketchDao.class, CharacterSketchDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CityRepresentativeOverrideDao.class, CityRepresentativeOverrideDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemoirGenerationDao.class, MemoirGenerationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemoirMaterialEntryDao.class, MemoirMaterialEntryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemoirScreenshotIgnoreDao.class, MemoirScreenshotIgnoreDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DuplicatePairRejectDao.class, DuplicatePairRejectDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WishlistPhotoLinkDao.class, WishlistPhotoLinkDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PlaceRecognitionDao.class, PlaceRecognitionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set: no auto-migration spec classes are needed.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so every version step up to 47 must come from the migrations supplied
  // to the builder or from its fallback behaviour.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. The first read needs no lock; if it finds null, the method locks
  // the database object, checks again and constructs only if still null. Example: threads A and B
  // both see null, A enters the lock and builds the DAO, B enters after and finds the field set,
  // so both get the same instance. If the constructor throws, the field stays null and the next
  // call retries.
  @Override
  public LocalAssetDao localAssetDao() {
    if (_localAssetDao != null) {
      return _localAssetDao;
    } else {
      synchronized(this) {
        if(_localAssetDao == null) {
          _localAssetDao = new LocalAssetDao_Impl(this);
        }
        return _localAssetDao;
      }
    }
  }

  // Locks on this, the same monitor used by every other accessor, so first calls to different DAOs
  // briefly wait on one another; later calls return before reaching the lock.
  @Override
  public PrintQueueDao printQueueDao() {
    if (_printQueueDao != null) {
      return _printQueueDao;
    } else {
      synchronized(this) {
        if(_printQueueDao == null) {
          _printQueueDao = new PrintQueueDao_Impl(this);
        }
        return _printQueueDao;
      }
    }
  }

  // The implementation receives this database, so its queries go through this object's open helper
  // and invalidation tracker.
  @Override
  public PersonClusterDao personClusterDao() {
    if (_personClusterDao != null) {
      return _personClusterDao;
    } else {
      synchronized(this) {
        if(_personClusterDao == null) {
          _personClusterDao = new PersonClusterDao_Impl(this);
        }
        return _personClusterDao;
      }
    }
  }

  // Returns the field from inside the lock rather than a local copy; the field was set in the same
  // block, so the value cannot be null on return.
  @Override
  public PhotoFaceDao photoFaceDao() {
    if (_photoFaceDao != null) {
      return _photoFaceDao;
    } else {
      synchronized(this) {
        if(_photoFaceDao == null) {
          _photoFaceDao = new PhotoFaceDao_Impl(this);
        }
        return _photoFaceDao;
      }
    }
  }

  // Overrides an accessor declared in SysaTraDatabase, so callers see only the
  // PersonSFaceReferenceDao interface, never this implementation.
  @Override
  public PersonSFaceReferenceDao personSFaceReferenceDao() {
    if (_personSFaceReferenceDao != null) {
      return _personSFaceReferenceDao;
    } else {
      synchronized(this) {
        if(_personSFaceReferenceDao == null) {
          _personSFaceReferenceDao = new PersonSFaceReferenceDao_Impl(this);
        }
        return _personSFaceReferenceDao;
      }
    }
  }

  // The inner null check is the one that counts: without it, two threads that passed the first
  // check would each construct an instance, and one caller would keep an object other callers
  // never see.
  @Override
  public ClusterServerLinkDao clusterServerLinkDao() {
    if (_clusterServerLinkDao != null) {
      return _clusterServerLinkDao;
    } else {
      synchronized(this) {
        if(_clusterServerLinkDao == null) {
          _clusterServerLinkDao = new ClusterServerLinkDao_Impl(this);
        }
        return _clusterServerLinkDao;
      }
    }
  }

  // Once set, the instance is returned unchanged for the life of this object; clearAllTables
  // removes rows, not cached DAOs.
  @Override
  public GeocodingCacheDao geocodingCacheDao() {
    if (_geocodingCacheDao != null) {
      return _geocodingCacheDao;
    } else {
      synchronized(this) {
        if(_geocodingCacheDao == null) {
          _geocodingCacheDao = new GeocodingCacheDao_Impl(this);
        }
        return _geocodingCacheDao;
      }
    }
  }

  // Same lazy pattern; the geocoding cluster DAO is independent of the geocoding cache DAO, and
  // creating one does not create the other.
  @Override
  public GeocodingClusterDao geocodingClusterDao() {
    if (_geocodingClusterDao != null) {
      return _geocodingClusterDao;
    } else {
      synchronized(this) {
        if(_geocodingClusterDao == null) {
          _geocodingClusterDao = new GeocodingClusterDao_Impl(this);
        }
        return _geocodingClusterDao;
      }
    }
  }

  // Construction happens at most once when it succeeds, so any setup cost of
  // AlbumLifecycleBatchDao_Impl is paid on first use, not when the database opens.
  @Override
  public AlbumLifecycleBatchDao albumLifecycleBatchDao() {
    if (_albumLifecycleBatchDao != null) {
      return _albumLifecycleBatchDao;
    } else {
      synchronized(this) {
        if(_albumLifecycleBatchDao == null) {
          _albumLifecycleBatchDao = new AlbumLifecycleBatchDao_Impl(this);
        }
        return _albumLifecycleBatchDao;
      }
    }
  }

  // The volatile read on the fast path is the only cost after the first call.
  @Override
  public PublishedRecordDao publishedRecordDao() {
    if (_publishedRecordDao != null) {
      return _publishedRecordDao;
    } else {
      synchronized(this) {
        if(_publishedRecordDao == null) {
          _publishedRecordDao = new PublishedRecordDao_Impl(this);
        }
        return _publishedRecordDao;
      }
    }
  }

  // getRequiredTypeConverters also lists StylePersonaDao; a converter needed by this
  // implementation must be given to the builder.
  @Override
  public StylePersonaDao stylePersonaDao() {
    if (_stylePersonaDao != null) {
      return _stylePersonaDao;
    } else {
      synchronized(this) {
        if(_stylePersonaDao == null) {
          _stylePersonaDao = new StylePersonaDao_Impl(this);
        }
        return _stylePersonaDao;
      }
    }
  }

  // Returns the cached SocialStyleProfileDao_Impl; the first caller pays for construction inside
  // the lock.
  @Override
  public SocialStyleProfileDao socialStyleProfileDao() {
    if (_socialStyleProfileDao != null) {
      return _socialStyleProfileDao;
    } else {
      synchronized(this) {
        if(_socialStyleProfileDao == null) {
          _socialStyleProfileDao = new SocialStyleProfileDao_Impl(this);
        }
        return _socialStyleProfileDao;
      }
    }
  }

  // Lazily builds the caption session DAO, which is separate from the caption generation batch DAO
  // below.
  @Override
  public CaptionPublishSessionDao captionPublishSessionDao() {
    if (_captionPublishSessionDao != null) {
      return _captionPublishSessionDao;
    } else {
      synchronized(this) {
        if(_captionPublishSessionDao == null) {
          _captionPublishSessionDao = new CaptionPublishSessionDao_Impl(this);
        }
        return _captionPublishSessionDao;
      }
    }
  }

  // Follows the same check, lock, recheck order; dropping the volatile modifier on the field would
  // let the unlocked read see a partly built object.
  @Override
  public CaptionGenerationBatchDao captionGenerationBatchDao() {
    if (_captionGenerationBatchDao != null) {
      return _captionGenerationBatchDao;
    } else {
      synchronized(this) {
        if(_captionGenerationBatchDao == null) {
          _captionGenerationBatchDao = new CaptionGenerationBatchDao_Impl(this);
        }
        return _captionGenerationBatchDao;
      }
    }
  }

  // The instance is bound to this database object; a second database object would hold its own,
  // separate DAO.
  @Override
  public AlbumDescriptionBatchDao albumDescriptionBatchDao() {
    if (_albumDescriptionBatchDao != null) {
      return _albumDescriptionBatchDao;
    } else {
      synchronized(this) {
        if(_albumDescriptionBatchDao == null) {
          _albumDescriptionBatchDao = new AlbumDescriptionBatchDao_Impl(this);
        }
        return _albumDescriptionBatchDao;
      }
    }
  }

  // Built on demand like the others; calling this accessor does not by itself open the database or
  // run a query.
  @Override
  public WeatherSnapshotDao weatherSnapshotDao() {
    if (_weatherSnapshotDao != null) {
      return _weatherSnapshotDao;
    } else {
      synchronized(this) {
        if(_weatherSnapshotDao == null) {
          _weatherSnapshotDao = new WeatherSnapshotDao_Impl(this);
        }
        return _weatherSnapshotDao;
      }
    }
  }

  // Returns one shared UserPlaceDao for all callers and threads.
  @Override
  public UserPlaceDao userPlaceDao() {
    if (_userPlaceDao != null) {
      return _userPlaceDao;
    } else {
      synchronized(this) {
        if(_userPlaceDao == null) {
          _userPlaceDao = new UserPlaceDao_Impl(this);
        }
        return _userPlaceDao;
      }
    }
  }

  // Lazy creation under the shared monitor; the lock is held only while the field is null.
  @Override
  public SessionAssetPlaceDao sessionAssetPlaceDao() {
    if (_sessionAssetPlaceDao != null) {
      return _sessionAssetPlaceDao;
    } else {
      synchronized(this) {
        if(_sessionAssetPlaceDao == null) {
          _sessionAssetPlaceDao = new SessionAssetPlaceDao_Impl(this);
        }
        return _sessionAssetPlaceDao;
      }
    }
  }

  // Cached after the first successful construction.
  @Override
  public SceneTopologyOpDao sceneTopologyOpDao() {
    if (_sceneTopologyOpDao != null) {
      return _sceneTopologyOpDao;
    } else {
      synchronized(this) {
        if(_sceneTopologyOpDao == null) {
          _sceneTopologyOpDao = new SceneTopologyOpDao_Impl(this);
        }
        return _sceneTopologyOpDao;
      }
    }
  }

  // Same pattern; the table behind this DAO is the one with the composite persona and product
  // index.
  @Override
  public PersonaProductPhotoDao personaProductPhotoDao() {
    if (_personaProductPhotoDao != null) {
      return _personaProductPhotoDao;
    } else {
      synchronized(this) {
        if(_personaProductPhotoDao == null) {
          _personaProductPhotoDao = new PersonaProductPhotoDao_Impl(this);
        }
        return _personaProductPhotoDao;
      }
    }
  }

  // Returns the cached memory timeline DAO, creating it on the first call.
  @Override
  public MemoryTimelineDao memoryTimelineDao() {
    if (_memoryTimelineDao != null) {
      return _memoryTimelineDao;
    } else {
      synchronized(this) {
        if(_memoryTimelineDao == null) {
          _memoryTimelineDao = new MemoryTimelineDao_Impl(this);
        }
        return _memoryTimelineDao;
      }
    }
  }

  // Lazily creates CharacterSketchDao_Impl, passing this database as its only argument.
  @Override
  public CharacterSketchDao characterSketchDao() {
    if (_characterSketchDao != null) {
      return _characterSketchDao;
    } else {
      synchronized(this) {
        if(_characterSketchDao == null) {
          _characterSketchDao = new CharacterSketchDao_Impl(this);
        }
        return _characterSketchDao;
      }
    }
  }

  // The recheck inside the lock makes concurrent first calls share one instance.
  @Override
  public CityRepresentativeOverrideDao cityRepresentativeOverrideDao() {
    if (_cityRepresentativeOverrideDao != null) {
      return _cityRepresentativeOverrideDao;
    } else {
      synchronized(this) {
        if(_cityRepresentativeOverrideDao == null) {
          _cityRepresentativeOverrideDao = new CityRepresentativeOverrideDao_Impl(this);
        }
        return _cityRepresentativeOverrideDao;
      }
    }
  }

  // First call constructs and stores; every later call returns the stored object without locking.
  @Override
  public MemoirGenerationDao memoirGenerationDao() {
    if (_memoirGenerationDao != null) {
      return _memoirGenerationDao;
    } else {
      synchronized(this) {
        if(_memoirGenerationDao == null) {
          _memoirGenerationDao = new MemoirGenerationDao_Impl(this);
        }
        return _memoirGenerationDao;
      }
    }
  }

  // Same lazy pattern; the DAO is one of the 29 listed in getRequiredTypeConverters.
  @Override
  public MemoirMaterialEntryDao memoirMaterialEntryDao() {
    if (_memoirMaterialEntryDao != null) {
      return _memoirMaterialEntryDao;
    } else {
      synchronized(this) {
        if(_memoirMaterialEntryDao == null) {
          _memoirMaterialEntryDao = new MemoirMaterialEntryDao_Impl(this);
        }
        return _memoirMaterialEntryDao;
      }
    }
  }

  // Builds the screenshot-ignore DAO once and reuses it.
  @Override
  public MemoirScreenshotIgnoreDao memoirScreenshotIgnoreDao() {
    if (_memoirScreenshotIgnoreDao != null) {
      return _memoirScreenshotIgnoreDao;
    } else {
      synchronized(this) {
        if(_memoirScreenshotIgnoreDao == null) {
          _memoirScreenshotIgnoreDao = new MemoirScreenshotIgnoreDao_Impl(this);
        }
        return _memoirScreenshotIgnoreDao;
      }
    }
  }

  // Returns the shared DuplicatePairRejectDao, creating it under the monitor on first use.
  @Override
  public DuplicatePairRejectDao duplicatePairRejectDao() {
    if (_duplicatePairRejectDao != null) {
      return _duplicatePairRejectDao;
    } else {
      synchronized(this) {
        if(_duplicatePairRejectDao == null) {
          _duplicatePairRejectDao = new DuplicatePairRejectDao_Impl(this);
        }
        return _duplicatePairRejectDao;
      }
    }
  }

  // Lazily creates the wishlist link DAO; no accessor in this class hands out a DAO for the
  // rejects table.
  @Override
  public WishlistPhotoLinkDao wishlistPhotoLinkDao() {
    if (_wishlistPhotoLinkDao != null) {
      return _wishlistPhotoLinkDao;
    } else {
      synchronized(this) {
        if(_wishlistPhotoLinkDao == null) {
          _wishlistPhotoLinkDao = new WishlistPhotoLinkDao_Impl(this);
        }
        return _wishlistPhotoLinkDao;
      }
    }
  }

  // Last of the 29 accessors; like the rest, it constructs under the lock on this, and a failed
  // construction leaves the field null for a retry.
  @Override
  public PlaceRecognitionDao placeRecognitionDao() {
    if (_placeRecognitionDao != null) {
      return _placeRecognitionDao;
    } else {
      synchronized(this) {
        if(_placeRecognitionDao == null) {
          _placeRecognitionDao = new PlaceRecognitionDao_Impl(this);
        }
        return _placeRecognitionDao;
      }
    }
  }
}
