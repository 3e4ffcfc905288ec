/*
 * Holds the hand-written schema upgrades for the on-device database, one Migration per version
 * step, each running plain SQL. Room selects migrations by their start and end versions and chains
 * them, so ALL gives paths 32→34, 35→40 and 41→47. Each migrate runs inside the upgrade
 * transaction of the platform's SQLiteOpenHelper, so a failing statement rolls back the whole
 * upgrade.
 */
package com.sysatra.core.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object SysaTraMigrations {
    /**
     * On existing session rows credits_paid reads 0 and advanced_grouping_json reads NULL.
     */
    val MIGRATION_32_33 = object : Migration(32, 33) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given, so
            // DEFAULT 0 is required here and in the later NOT NULL additions.
            db.execSQL("ALTER TABLE caption_publish_sessions ADD COLUMN credits_paid INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE caption_publish_sessions ADD COLUMN advanced_grouping_json TEXT")
        }
    }

    val MIGRATION_33_34 = object : Migration(33, 34) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE local_asset_records ADD COLUMN is_favorite INTEGER NOT NULL DEFAULT 0")
        }
    }

    val MIGRATION_35_36 = object : Migration(35, 36) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE local_asset_records ADD COLUMN duration_ms INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * Brings geocoding_cache in line with GeocodingCacheEntity's subAdministrativeArea and
     * geocodingAttempts fields; rows cached before this version start at zero attempts toward
     * MAX_ATTEMPTS.
     */
    val MIGRATION_36_37 = object : Migration(36, 37) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE geocoding_cache ADD COLUMN sub_administrative_area TEXT")
            db.execSQL("ALTER TABLE geocoding_cache ADD COLUMN geocoding_attempts INTEGER NOT NULL DEFAULT 0")
            // IF NOT EXISTS lets the step run where the table is already there; an existing table
            // keeps its old shape, and Room's check on open decides whether it passes.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS memory_timeline (
    id INTEGER NOT NULL PRIMARY KEY,
    snapshot_json TEXT NOT NULL,
    revision INTEGER NOT NULL,
    last_viewed_revision INTEGER NOT NULL,
    built_at_millis INTEGER NOT NULL
)"""
            )
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS character_sketch (
    id TEXT NOT NULL PRIMARY KEY,
    sketch_text TEXT NOT NULL,
    created_at_millis INTEGER NOT NULL
)"""
            )
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS city_representative_override (
    city_key TEXT NOT NULL PRIMARY KEY,
    refs_json TEXT NOT NULL
)"""
            )
        }
    }

    val MIGRATION_38_39 = object : Migration(38, 39) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The three determined_* columns are nullable independently, so a row can hold a year
            // without a month or day.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS memoir_material_entries (
    id TEXT NOT NULL PRIMARY KEY,
    source_screenshot_ref TEXT NOT NULL,
    platform_raw TEXT,
    caption TEXT NOT NULL,
    location TEXT,
    determined_year INTEGER,
    determined_month INTEGER,
    determined_day INTEGER,
    post_date_override_millis INTEGER,
    captured_at_millis INTEGER NOT NULL,
    use_for_style_learning INTEGER NOT NULL,
    created_at_millis INTEGER NOT NULL
)"""
            )
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS memoir_screenshot_ignore (
    screenshot_ref TEXT NOT NULL PRIMARY KEY
)"""
            )
        }
    }

    /**
     * Declared after MIGRATION_38_39, which is harmless: Room resolves the chain by version
     * numbers, not by declaration or array order.
     */
    val MIGRATION_37_38 = object : Migration(37, 38) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS memoir_generation (
    id TEXT NOT NULL PRIMARY KEY,
    created_at_millis INTEGER NOT NULL,
    source_job_id TEXT NOT NULL,
    variant_id TEXT NOT NULL,
    title TEXT NOT NULL,
    cover_ref TEXT NOT NULL,
    style TEXT NOT NULL,
    length_preset TEXT NOT NULL,
    photo_cap INTEGER,
    billing_mode TEXT NOT NULL,
    credits_charged INTEGER NOT NULL,
    selected_years_json TEXT NOT NULL,
    ordered_photo_refs_json TEXT NOT NULL,
    blocks_json TEXT NOT NULL,
    variant_json TEXT,
    published_draft_token TEXT
)"""
            )
        }
    }

    val MIGRATION_39_40 = object : Migration(39, 40) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE user_places ADD COLUMN category_raw TEXT")
        }
    }

    val MIGRATION_41_42 = object : Migration(41, 42) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS duplicate_pair_rejects (
    pair_key TEXT NOT NULL PRIMARY KEY,
    media_id_a INTEGER NOT NULL,
    media_id_b INTEGER NOT NULL,
    created_at_millis INTEGER NOT NULL
)"""
            )
        }
    }

    val MIGRATION_42_43 = object : Migration(42, 43) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // With media_id as the sole primary key, each photo holds at most one POI link.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS wishlist_photo_links (
    media_id INTEGER NOT NULL PRIMARY KEY,
    poi_key TEXT NOT NULL,
    poi_display_name TEXT NOT NULL,
    created_at_millis INTEGER NOT NULL
)"""
            )
            // The name follows Room's index_<table>_<column> pattern that an @Index on poi_key
            // produces; a different name fails Room's schema check on open.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_wishlist_photo_links_poi_key ON wishlist_photo_links (poi_key)")
            // The composite key lets one photo be rejected for many POIs while storing each
            // (poi_key, media_id) pair once.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS wishlist_photo_rejects (
    poi_key TEXT NOT NULL,
    media_id INTEGER NOT NULL,
    created_at_millis INTEGER NOT NULL,
    PRIMARY KEY(poi_key, media_id)
)"""
            )
        }
    }

    /**
     * Both columns are nullable, so existing asset rows read NULL for them.
     */
    val MIGRATION_43_44 = object : Migration(43, 44) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE local_asset_records ADD COLUMN place_metadata_fingerprint TEXT")
            db.execSQL("ALTER TABLE local_asset_records ADD COLUMN place_metadata_confirmed_at INTEGER")
        }
    }

    val MIGRATION_44_45 = object : Migration(44, 45) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // mediaId keeps camel case unlike the other columns; names here must match the
            // entity's column names exactly.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS place_recognition_records (
    mediaId INTEGER NOT NULL PRIMARY KEY,
    image_sha256 TEXT NOT NULL,
    recognized INTEGER NOT NULL,
    payload_json TEXT NOT NULL,
    updated_at_millis INTEGER NOT NULL,
    user_country TEXT,
    user_province TEXT,
    user_city TEXT,
    user_note TEXT,
    dismissed_candidate_keys TEXT,
    written_latitude REAL,
    written_longitude REAL,
    previous_latitude REAL,
    previous_longitude REAL
)"""
            )
        }
    }

    /**
     * geocoding_version defaults to 0, so a row written without a version falls below any positive
     * currentVersion and GeocodingClusterDao.unfinished skips it; names_json defaults to an empty
     * JSON object rather than NULL.
     */
    val MIGRATION_45_46 = object : Migration(45, 46) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Nullable, so every asset carried over from version 45 starts with no cluster.
            db.execSQL("ALTER TABLE local_asset_records ADD COLUMN place_cluster_id TEXT")
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS geocoding_clusters (
    id TEXT NOT NULL PRIMARY KEY,
    center_latitude REAL NOT NULL,
    center_longitude REAL NOT NULL,
    geocoding_state TEXT NOT NULL,
    geocoding_attempts INTEGER NOT NULL DEFAULT 0,
    manual_attempts INTEGER NOT NULL DEFAULT 0,
    geocoding_version INTEGER NOT NULL DEFAULT 0,
    iso_country_code TEXT,
    names_json TEXT NOT NULL DEFAULT '{}',
    geocoded_at_millis INTEGER
)"""
            )
        }
    }

    val MIGRATION_46_47 = object : Migration(46, 47) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The composite key keeps one embedding per (clusterId, mediaId) pair, so the same
            // photo can back references in several clusters.
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS person_sface_references (
    clusterId TEXT NOT NULL,
    mediaId INTEGER NOT NULL,
    embedding BLOB NOT NULL,
    PRIMARY KEY(clusterId, mediaId)
)"""
            )
        }
    }

    /**
     * Within each run, every step's end version is the next step's start (33→34, 36→37 and so on),
     * which is what lets Room chain them; a new step starting at 47 extends the last run.
     */
    val ALL: Array<Migration> = arrayOf(
        MIGRATION_32_33,
        MIGRATION_33_34,
        MIGRATION_35_36,
        MIGRATION_36_37,
        MIGRATION_37_38,
        MIGRATION_38_39,
        MIGRATION_39_40,
        MIGRATION_41_42,
        MIGRATION_42_43,
        MIGRATION_43_44,
        MIGRATION_44_45,
        MIGRATION_45_46,
        MIGRATION_46_47,
    )
}
