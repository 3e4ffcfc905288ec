package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.StylePersonaEntity
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.domain.ProductItem
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Owns the local↔server Style Persona lifecycle:
 *  - pull replacing the local cache in one go,
 *  - seed missing starter personas,
 *  - push create/update/delete/bulk upsert.
 *
 * Device-local fields (`personaPrompt`, `productMode`,
 * `questionnaireNegativeConstraintsRaw`, `preferredLengthRaw`, `voicePresetRaw`,
 * `questionnaireSelectionsRaw`) are carried over from the existing local row.
 */
@Singleton
class StylePersonaSyncService @Inject constructor(
    private val database: SysaTraDatabase,
    private val remote: StylePersonaRemoteAPI,
    private val tokenStore: AuthTokenStore,
    /** Restores the session before the token refresher reads the access token. */
    private val repository: SysaTraRepository,
    private val activePersonaStore: ActivePersonaStore,
    private val starterSeeder: StylePersonaStarterSeeder,
) {
    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json {
        // Server fields unknown to the DTOs are ignored when decoding.
        ignoreUnknownKeys = true
        // Null properties are left out when encoding, and missing nullable ones decode as null.
        explicitNulls = false
    }

    private val pullMutex = Mutex()

    init {
        // An empty string is returned when no token is stored after the session restore.
        remote.tokenRefresher = {
            repository.restoreSession()
            tokenStore.getAccessToken() ?: ""
        }
    }

    enum class PullOutcome {
        /** Not determined (already pulled, unauthenticated or fetch failed). */
        INDETERMINATE,

        /** The account has no server personas. */
        REMOTE_EMPTY,

        /** Server replaced the local cache. */
        RESTORED,
    }

    /** Replaces the local persona set with the server list, at most once until reset.
     *  A failed server fetch is logged and allows a later retry. */
    suspend fun pullAndReplaceLocal(): PullOutcome = pullMutex.withLock {
        if (hasCompletedPull) return@withLock PullOutcome.INDETERMINATE
        val token = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
            ?: return@withLock PullOutcome.INDETERMINATE
        // The flag is set before the fetch and cleared only when the fetch throws, so an empty
        // server list also counts as a completed pull.
        hasCompletedPull = true
        val remote = try {
            remote.list(token)
        } catch (e: Exception) {
            Log.w(TAG, "pullAndReplaceLocal: server fetch failed", e)
            hasCompletedPull = false
            return@withLock PullOutcome.INDETERMINATE
        }
        // An empty server list leaves the local cache untouched.
        if (remote.isEmpty()) return@withLock PullOutcome.REMOTE_EMPTY

        val dao = database.stylePersonaDao()
        // The existing rows are read before `deleteAll()` so that `createdAtMillis` and the
        // device-local fields survive the wipe.
        val existingById = dao.getAll().associateBy { it.id }
        // Local rows missing from the server list are dropped here.
        dao.deleteAll()
        val now = System.currentTimeMillis()
        // The list position is used only when the server sort order is negative. For example, the
        // third item with `sortOrder` -1 gets 2.
        dao.upsertAll(remote.mapIndexed { index, dto ->
            toEntity(
                dto = dto,
                createdAtMillis = existingById[dto.id]?.createdAtMillis ?: now,
                fallbackSort = index,
                localExtras = existingById[dto.id],
            )
        })

        val remoteIds = remote.map { it.id }.toSet()
        // The active persona is cleared when the server set no longer contains it.
        activePersonaStore.activeId()?.let { activeId ->
            if (activeId !in remoteIds) activePersonaStore.clearActiveId()
        }
        PullOutcome.RESTORED
    }

    /** Pull first, then let the starter seeder fill in any missing starters. */
    suspend fun pullAndSeedIfNeeded(): Boolean {
        // Seeding runs whatever the pull outcome, including a failed or skipped fetch.
        val outcome = pullAndReplaceLocal()
        return seedStarterPersonas(outcome)
    }

    /** Re-pull after a fresh auth. */
    suspend fun pullAfterAuth() {
        // Clearing the flag lets the once-only guard in `pullAndReplaceLocal` run again.
        hasCompletedPull = false
        pullAndSeedIfNeeded()
    }
    @Volatile private var hasCompletedPull: Boolean = false

    /** Updates the persona on the server, creating it on 404, then overwrites the
     *  local row with the server copy. Returns the id the local row ends with. */
    suspend fun pushCreateOrUpdate(personaId: String): String {
        val token = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() } ?: return personaId
        val entity = database.stylePersonaDao().getById(personaId) ?: return personaId
        val body = toRequest(entity)
        try {
            val dto = try {
                remote.update(body, entity.id, token)
            } catch (e: StylePersonaAPIError.Http) {
                // A 404 means the server has no persona with this id, so it is created instead.
                // Other HTTP errors reach the outer catch and are only logged.
                if (e.statusCode == 404) remote.create(body, token) else throw e
            }
            overwriteLocal(previousId = entity.id, dto = dto)
            return dto.id
        } catch (e: Exception) {
            Log.w(TAG, "pushCreateOrUpdate failed for $personaId", e)
        }
        return personaId
    }

    suspend fun pushDelete(personaId: String) {
        val token = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() } ?: return
        // Delete failures are dropped without logging or retry.
        runCatching { remote.delete(personaId, token) }
    }

    /** Bulk upload of all local personas (skipped above 10). */
    suspend fun pushAll() {
        val token = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() } ?: return
        val entities = database.stylePersonaDao().getAll()
        // With more than 10 local rows, nothing is sent.
        if (entities.size > 10) return
        runCatching {
            val body = SyncPersonasRequest(personas = entities.map(::toRequest))
            remote.sync(body, token)
        }
    }

    /** The server id may differ from the local one; device extras come from the previous local row. */
    private suspend fun overwriteLocal(previousId: String, dto: StylePersonaDTO) {
        val dao = database.stylePersonaDao()
        // The second lookup covers a row already stored under the server id.
        val previous = dao.getById(previousId) ?: dao.getById(dto.id)
        val entity = toEntity(
            dto = dto,
            createdAtMillis = previous?.createdAtMillis ?: System.currentTimeMillis(),
            fallbackSort = previous?.sortOrder ?: 0,
            localExtras = previous,
        )
        // When the server assigned a new id, the old row is removed and its product photos and the
        // active selection follow the new id before the upsert.
        if (previousId != dto.id) {
            dao.deleteById(previousId)
            database.personaProductPhotoDao().remapPersonaId(previousId, dto.id)
            if (activePersonaStore.activeId() == previousId) activePersonaStore.setActiveId(dto.id)
        }
        dao.upsert(entity)
    }

    private fun toEntity(
        dto: StylePersonaDTO,
        createdAtMillis: Long,
        fallbackSort: Int,
        localExtras: StylePersonaEntity? = null,
    ): StylePersonaEntity = StylePersonaEntity(
        id = dto.id,
        displayName = dto.displayName,
        emoji = dto.emoji,
        createdAtMillis = createdAtMillis,
        sortOrder = dto.sortOrder.takeIf { it >= 0 } ?: fallbackSort,
        publishContentFocusRaw = dto.contentFocus,
        publishAudienceRaw = dto.audience,
        publishTaboosRaw = PublishContextJson.encodeStrings(dto.taboos),
        publishBrief = dto.brief,
        publishDisclosesPeopleNames = dto.disclosesNames,
        publishStyleExamplesRaw = PublishContextJson.encodeStrings(dto.styleExamples.map { it.text }),
        publishStyleExampleArchetypesRaw = PublishContextJson.encodeStrings(dto.styleExamples.map { it.archetypeRaw }),
        publishLayoutStyleRaw = dto.layoutStyle,
        publishCaptionArchetypeRaw = dto.captionArchetype,
        publishDetailLevelRaw = dto.detailLevel,
        publishProductsRaw = PublishContextJson.encodeProducts(dto.products.map { d -> ProductItem(d.name, d.desc) }),
        // Device-local fields carry over from the existing local row; a new row
        // gets the defaults below.
        personaPrompt = localExtras?.personaPrompt ?: "",
        productMode = localExtras?.productMode ?: "none",
        questionnaireNegativeConstraintsRaw = localExtras?.questionnaireNegativeConstraintsRaw ?: "[]",
        preferredLengthRaw = localExtras?.preferredLengthRaw ?: "standard",
        voicePresetRaw = localExtras?.voicePresetRaw ?: "natural",
        // Server shop cards win; fall back to the local ones when they encode blank.
        shopCardsRaw = encodeShopCards(dto.shopCards).ifBlank { localExtras?.shopCardsRaw ?: "[]" },
        remoteId = dto.id,
        // Stamp this device's wall clock.
        syncedAtMillis = System.currentTimeMillis(),
        questionnaireSelectionsRaw = localExtras?.questionnaireSelectionsRaw ?: "",
        sourceTemplateId = dto.sourceTemplateId?.takeIf { it.isNotBlank() }
            ?: localExtras?.sourceTemplateId
            ?: "",
    )

    private fun toRequest(entity: StylePersonaEntity): CreatePersonaRequest {
        val examples = PublishContextJson.decodeStrings(entity.publishStyleExamplesRaw)
        val archetypes = PublishContextJson.decodeStrings(entity.publishStyleExampleArchetypesRaw)
        return CreatePersonaRequest(
            displayName = entity.displayName,
            emoji = entity.emoji,
            sortOrder = entity.sortOrder,
            contentFocus = entity.publishContentFocusRaw,
            audience = entity.publishAudienceRaw,
            taboos = PublishContextJson.decodeStrings(entity.publishTaboosRaw),
            brief = entity.publishBrief,
            disclosesNames = entity.publishDisclosesPeopleNames,
            styleExamples = examples.mapIndexed { i, text ->
                StyleExampleDTO(text = text, archetypeRaw = archetypes.getOrElse(i) { "" })
            },
            layoutStyle = entity.publishLayoutStyleRaw,
            captionArchetype = entity.publishCaptionArchetypeRaw,
            detailLevel = entity.publishDetailLevelRaw,
            // A blank template id is sent as null.
            sourceTemplateId = entity.sourceTemplateId.takeIf { it.isNotBlank() },
            products = PublishContextJson.decodeProducts(entity.publishProductsRaw)
                .map { product -> ProductDTO(name = product.name, desc = product.description) },
            shopCards = decodeShopCards(entity.shopCardsRaw),
        )
    }

    /** Lets the seeder add missing starters and pushes everything when it did. */
    private suspend fun seedStarterPersonas(after: PullOutcome): Boolean {
        // Everything is pushed only when the seeder actually added starters.
        val seeded = starterSeeder.seedIfNeeded()
        if (!seeded) {
            Log.i(TAG, "seed skip: missing starters already present (after pull=$after)")
            return false
        }
        pushAll()
        Log.i(TAG, "seeded missing starter personas (after pull=$after)")
        return true
    }

    /**
     * An encoding failure stores "[]".
     */
    private fun encodeShopCards(cards: List<ShopCardDTO>): String = runCatching {
        json.encodeToString(ListSerializer(ShopCardDTO.serializer()), cards)
    }.getOrDefault("[]")

    /**
     * Malformed stored JSON sends an empty shop card list.
     */
    private fun decodeShopCards(raw: String): List<ShopCardDTO> = runCatching {
        json.decodeFromString(ListSerializer(ShopCardDTO.serializer()), raw)
    }.getOrDefault(emptyList())

    companion object {
        private const val TAG = "StylePersonaSync"
    }
}
