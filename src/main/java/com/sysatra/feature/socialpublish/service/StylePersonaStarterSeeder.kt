/*
 * Seeds built-in starter personas into the database and repairs rows that were created from
 * templates. seedIfNeeded runs three repair passes first: it renames legacy mood-selfie names,
 * strips accidental template prefill, and deletes duplicate template rows. It then inserts every
 * starter template id that no stored row carries yet. Each pass re-reads all rows from the DAO, so
 * later steps see earlier edits. A boolean flag in a private preferences DataStore is set whether
 * or not anything was inserted.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCatalog
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Seeds built-in starter personas from [StylePersonaTemplateCatalog] and repairs existing template-backed rows. */
@Singleton
class StylePersonaStarterSeeder
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
        private val database: SysaTraDatabase,
    ) {
        // Returns true when at least one starter id was missing and false otherwise.
        // hasRemotePersonas only adds a log line and never skips the backfill.
        suspend fun seedIfNeeded(hasRemotePersonas: Boolean = false): Boolean {
            migrateLegacyMoodSelfieDisplayNameIfNeeded()
            stripTemplateFallbackExamplesIfNeeded()
            collapseDuplicateTemplatePersonas()
            if (hasRemotePersonas) {
                Log.i(TAG, "remote already has personas; still backfill missing starter template ids")
            }
            val dao = database.stylePersonaDao()
            // These rows are read after the repair passes, so deleted duplicates neither count as
            // existing nor shift the sort orders below.
            val existing = dao.getAll()
            val existingTemplates = existing.map { it.sourceTemplateId }.filter { it.isNotBlank() }.toSet()
            // Blank source ids are ignored, and the catalog order is kept. For example, if only
            // "personal.gathering" is stored, the other three ids are inserted in list order.
            val missing = starterTemplateIds.filterNot { it in existingTemplates }
            if (missing.isEmpty()) {
                markSeeded()
                return false
            }
            missing.forEachIndexed { index, templateId ->
                val template = StylePersonaTemplateCatalog.template(templateId) ?: return@forEachIndexed
                dao.upsert(
                    StylePersonaTemplateApplicator.entityFrom(
                        template = template,
                        displayName = template.defaultName,
                        emoji = template.emoji,
                        briefOverride = null,
                        sortOrder = existing.size + index,
                    ),
                )
            }
            markSeeded()
            Log.i(TAG, "seeded missing starters=$missing")
            return true
        }

        /** Deletes the duplicate template-backed personas reported by [StylePersonaDeduper]. */
        private suspend fun collapseDuplicateTemplatePersonas() {
            val dao = database.stylePersonaDao()
            // Which ids count as duplicates is decided entirely by StylePersonaDeduper from the
            // full row list.
            val orphans = StylePersonaDeduper.duplicateTemplatePersonaIds(dao.getAll())
            if (orphans.isEmpty()) return
            orphans.forEach { dao.deleteById(it) }
            Log.i(TAG, "collapsed duplicate starter personas ids=$orphans")
        }

        /** Strips accidentally prefilled template fallback examples from stored personas. */
        private suspend fun stripTemplateFallbackExamplesIfNeeded() {
            val dao = database.stylePersonaDao()
            dao.getAll().forEach { entity ->
                val stripped = StylePersonaTemplateApplicator.stripAccidentalTemplatePrefill(entity)
                // Only rows that actually changed are written back, relying on the entity's
                // equality.
                if (stripped != entity) dao.upsert(stripped)
            }
        }

        /** Renames mood-selfie starter rows that still carry a legacy display name to the template's default name. */
        private suspend fun migrateLegacyMoodSelfieDisplayNameIfNeeded() {
            // If the catalog has no mood-selfie template, the migration is skipped entirely.
            val moodTemplate = StylePersonaTemplateCatalog.template(MOOD_SELFIE_TEMPLATE_ID) ?: return
            val dao = database.stylePersonaDao()
            // Only exact matches against the legacy names are renamed, so user-chosen names are
            // kept.
            val legacy = dao.getAll().filter { entity ->
                entity.sourceTemplateId == MOOD_SELFIE_TEMPLATE_ID &&
                    entity.displayName in legacyMoodSelfieNames
            }
            legacy.forEach { entity ->
                dao.upsert(
                    entity.copy(
                        displayName = moodTemplate.defaultName,
                    ),
                )
            }
        }

        private suspend fun markSeeded() {
            context.starterPersonaDataStore.edit { preferences ->
                preferences[Key.seeded] = true
            }
        }

        private object Key {
            val seeded = booleanPreferencesKey("sysatra.socialPublish.starterPersonasSeeded")
        }

        companion object {
            private const val TAG = "StarterPersonaSeeder"

            /**
             * This public list fixes both which starters are seeded and the order in which they
             * are inserted.
             */
            val starterTemplateIds =
                listOf(
                    "personal.moments_short",
                    "personal.mood_selfie",
                    "personal.gathering",
                    "discovery.authentic_review",
                )

            private const val MOOD_SELFIE_TEMPLATE_ID = "personal.mood_selfie"

            private val legacyMoodSelfieNames =
                setOf(
                    "心情随拍",
                    "Mood selfie",
                )
        }
    }

/**
 * The file-level delegate binds one DataStore to this file name, shared by every use of the
 * extension.
 */
private val Context.starterPersonaDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_social_publish_starter_personas",
)
