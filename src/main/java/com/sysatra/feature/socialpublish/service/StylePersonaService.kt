/*
 * Creates, rewrites, deletes and selects style personas kept in the local database. A persona can
 * be built from a name and emoji, from questionnaire results, or from a template. Each write
 * upserts the row first and only then hands its id to the sync service. Most pushes run in the
 * background, but template creation can wait for its push and return the row as it ends. The
 * active persona id lives in ActivePersonaStore: creation paths set it, deletion clears it when it
 * matches, and activePersonaId drops any stored id that no longer has a row.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.StylePersonaEntity
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.QuestionnairePersistencePayload
import com.sysatra.feature.socialpublish.domain.QuestionnaireSelections
import com.sysatra.feature.socialpublish.domain.ResolvedPersonaProfile
import com.sysatra.feature.socialpublish.domain.SocialCaptionStyleExample
import com.sysatra.feature.socialpublish.domain.StylePersonaQuestionnaireBank
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplate
import com.sysatra.feature.socialpublish.domain.storageRaw

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@Singleton
class StylePersonaService @Inject constructor(
    private val database: SysaTraDatabase,
    private val activePersonaStore: ActivePersonaStore,
    private val syncService: StylePersonaSyncService
) {
    /**
     * Only encoding happens in this class. encodeDefaults makes questionnaireSelectionsRaw include
     * fields left at their default values, such as an empty customAnswers map, so the stored
     * payload carries every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * SupervisorJob keeps one failed push from cancelling the scope and the pushes that follow.
     * The scope is not tied to any caller, so a launched push keeps running after the calling
     * method returns.
     */
    private val pushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun listPersonas(): List<StylePersonaEntity> {
        return database.stylePersonaDao().getAll()
    }

    /**
     * The new persona sorts after all existing rows: with three rows it gets sortOrder 3. A
     * 25-character trimmed name keeps its first 20 characters. take(2) counts UTF-16 chars, so an
     * emoji written as a surrogate pair fills both. A blank emoji is stored as it is here, with no
     * fallback.
     */
    suspend fun addPersona(displayName: String, emoji: String): StylePersonaEntity {
        val existing = listPersonas()
        val entity = StylePersonaEntity(
            id = UUID.randomUUID().toString(),
            displayName = displayName.trim().take(20),
            emoji = emoji.trim().take(2),
            createdAtMillis = System.currentTimeMillis(),
            sortOrder = existing.size
        )
        // The row is written before activation and the push, because the push receives only the
        // id.
        database.stylePersonaDao().upsert(entity)
        activePersonaStore.setActiveId(entity.id)
        schedulePush(entity.id)
        return entity
    }

    suspend fun addPersonaFromQuestionnaire(
        resolved: ResolvedPersonaProfile,
        name: String,
        emoji: String,
        selections: QuestionnaireSelections,
        customAnswers: Map<String, String> = emptyMap(),
        likedSampleTexts: List<String> = emptyList()
    ): StylePersonaEntity {
        val existing = listPersonas()
        // Liked sample texts become examples tagged with the resolved caption archetype. An empty
        // list turns into null through takeIf, so the questionnaire bank's fallback examples for
        // that archetype are used instead.
        val styleExamples = likedSampleTexts.takeIf { it.isNotEmpty() }
            ?.map {
                SocialCaptionStyleExample(
                    text = it,
                    archetypeRaw = resolved.captionArchetype.wireValue
                )
            }
            ?: StylePersonaQuestionnaireBank.fallbackExamples(resolved.captionArchetype)
        // Both example columns below are filled from this one sanitized list, so the texts and
        // their archetypes stay index-aligned.
        val clampedExamples = PublishContextProfile.sanitizedStyleExamples(styleExamples)
        val payload = QuestionnairePersistencePayload(
            selections = selections,
            customAnswers = customAnswers
        )
        val entity = StylePersonaEntity(
            id = UUID.randomUUID().toString(),
            displayName = name.trim().take(20),
            emoji = emoji.trim().take(2).ifBlank { "✨" },
            createdAtMillis = System.currentTimeMillis(),
            sortOrder = existing.size,
            publishContentFocusRaw = resolved.contentFocus.storageRaw(),
            publishAudienceRaw = resolved.audience.storageRaw(),
            publishTaboosRaw = PublishContextJson.encodeTaboos(selections.taboos),
            publishStyleExamplesRaw = PublishContextJson.encodeStrings(clampedExamples.map { it.text }),
            publishStyleExampleArchetypesRaw = PublishContextJson.encodeStrings(
                clampedExamples.map { it.archetype.wireValue }
            ),
            publishLayoutStyleRaw = resolved.layoutStyle.wireValue,
            publishCaptionArchetypeRaw = resolved.captionArchetype.wireValue,
            publishDetailLevelRaw = resolved.detailLevel.wireValue,
            personaPrompt = resolved.personaPrompt.trim(),
            questionnaireNegativeConstraintsRaw = PublishContextJson.encodeStrings(
                resolved.questionnaireNegativeConstraints
            ),
            preferredLengthRaw = resolved.preferredLength.rawValue,
            voicePresetRaw = resolved.voicePreset.storageRaw,
            questionnaireSelectionsRaw = json.encodeToString(
                QuestionnairePersistencePayload.serializer(),
                payload
            )
        )
        database.stylePersonaDao().upsert(entity)
        activePersonaStore.setActiveId(entity.id)
        schedulePush(entity.id)
        return entity
    }

    suspend fun applyQuestionnaireToPersona(
        personaId: String,
        resolved: ResolvedPersonaProfile,
        name: String,
        emoji: String,
        selections: QuestionnaireSelections,
        customAnswers: Map<String, String> = emptyMap(),
        likedSampleTexts: List<String> = emptyList()
    ) {
        // An unknown id returns silently: nothing is written and nothing is pushed.
        val entity = database.stylePersonaDao().getById(personaId) ?: return
        // Priority order: fresh liked samples first, then the examples already stored on the row,
        // then the bank's fallback for the resolved archetype.
        val styleExamples = when {
            likedSampleTexts.isNotEmpty() -> likedSampleTexts.map { text ->
                SocialCaptionStyleExample(text = text, archetypeRaw = resolved.captionArchetype.wireValue)
            }
            else -> {
                val stored = PublishContextJson.decodeStrings(entity.publishStyleExamplesRaw)
                if (stored.isNotEmpty()) {
                    val storedArchetypes = PublishContextJson.decodeStrings(entity.publishStyleExampleArchetypesRaw)
                    // Stored texts are paired with stored archetypes by index. With three texts
                    // but two archetypes, the third text gets the resolved archetype.
                    stored.mapIndexed { index, text ->
                        SocialCaptionStyleExample(
                            text = text,
                            archetypeRaw = storedArchetypes.getOrNull(index) ?: resolved.captionArchetype.wireValue
                        )
                    }
                } else {
                    StylePersonaQuestionnaireBank.fallbackExamples(resolved.captionArchetype)
                }
            }
        }
        val clampedExamples = PublishContextProfile.sanitizedStyleExamples(styleExamples)
        val payload = QuestionnairePersistencePayload(
            selections = selections,
            customAnswers = customAnswers
        )
        // A blank name or emoji keeps the stored value. Fields not set here, such as
        // sortOrder and createdAtMillis, carry over unchanged.
        val updated = entity.copy(
            displayName = name.trim().take(20).ifBlank { entity.displayName },
            emoji = emoji.trim().take(2).ifBlank { entity.emoji },
            publishContentFocusRaw = resolved.contentFocus.storageRaw(),
            publishAudienceRaw = resolved.audience.storageRaw(),
            publishTaboosRaw = PublishContextJson.encodeTaboos(selections.taboos),
            publishStyleExamplesRaw = PublishContextJson.encodeStrings(clampedExamples.map { it.text }),
            publishStyleExampleArchetypesRaw = PublishContextJson.encodeStrings(
                clampedExamples.map { it.archetype.wireValue }
            ),
            publishLayoutStyleRaw = resolved.layoutStyle.wireValue,
            publishCaptionArchetypeRaw = resolved.captionArchetype.wireValue,
            publishDetailLevelRaw = resolved.detailLevel.wireValue,
            personaPrompt = resolved.personaPrompt.trim(),
            questionnaireNegativeConstraintsRaw = PublishContextJson.encodeStrings(
                resolved.questionnaireNegativeConstraints
            ),
            preferredLengthRaw = resolved.preferredLength.rawValue,
            voicePresetRaw = resolved.voicePreset.storageRaw,
            questionnaireSelectionsRaw = json.encodeToString(
                QuestionnairePersistencePayload.serializer(),
                payload
            )
        )
        // Unlike the creation paths, this leaves the active persona unchanged.
        database.stylePersonaDao().upsert(updated)
        schedulePush(personaId)
    }

    /**
     * A null sortOrder places the persona after all existing rows. With activate false, the active
     * persona stays as it was. With pushesToServer false, the row stays local only.
     */
    suspend fun addPersonaFromTemplate(
        template: StylePersonaTemplate,
        displayName: String = template.defaultName,
        emoji: String = template.emoji,
        briefOverride: String? = null,
        activate: Boolean = true,
        pushesToServer: Boolean = true,
        sortOrder: Int? = null
    ): StylePersonaEntity {
        val existing = listPersonas()
        val entity = StylePersonaTemplateApplicator.entityFrom(
            template = template,
            displayName = displayName,
            emoji = emoji,
            briefOverride = briefOverride,
            sortOrder = sortOrder ?: existing.size
        )
        database.stylePersonaDao().upsert(entity)
        if (activate) {
            activePersonaStore.setActiveId(entity.id)
        }
        // This is the only write that waits for its push. An exception from pushCreateOrUpdate
        // reaches the caller through await. Because the job belongs to pushScope, cancelling the
        // caller stops only the wait, not the push.
        if (pushesToServer) {
            // The first push may re-key the row to the server's id: the caller gets the row as it ends.
            val id = pushScope.async { syncService.pushCreateOrUpdate(entity.id) }.await()
            // If no row exists under the returned id, the entity is returned as it was upserted.
            return database.stylePersonaDao().getById(id) ?: entity
        }
        return entity
    }

    suspend fun deletePersona(id: String) {
        // The active id is cleared before the row goes, so it never names a deleted persona once
        // this method returns.
        if (activePersonaStore.activeId() == id) {
            activePersonaStore.clearActiveId()
        }
        database.stylePersonaDao().deleteById(id)
        // The style-profile rows scoped to this persona are removed along with it.
        database.socialStyleProfileDao().deleteByScope(StyleProfileRebuildService.ScopeKey.persona(id))
        // The remote delete runs in the background. The local rows are already gone whatever its
        // outcome.
        pushScope.launch { syncService.pushDelete(id) }
    }

    /**
     * The id is stored without checking the table. activePersonaId clears it later if no row
     * matches.
     */
    suspend fun setActivePersona(id: String?) {
        activePersonaStore.setActiveId(id)
    }

    suspend fun activePersonaId(): String? {
        val id = activePersonaStore.activeId() ?: return null
        // A stored id with no matching row is cleared from the store, and null is returned in its
        // place.
        return if (database.stylePersonaDao().getById(id) != null) {
            id
        } else {
            activePersonaStore.clearActiveId()
            null
        }
    }

    /**
     * A fire-and-forget push: callers return before it finishes, and a failure stays inside
     * pushScope.
     */
    private fun schedulePush(personaId: String) {
        pushScope.launch {
            syncService.pushCreateOrUpdate(personaId)
        }
    }
}
