/*
 * Backs an editor for one persona's publish-context profile and its name and emoji identity. load
 * resolves the persona id, dropping a stale active id, and fills both flows from the service and
 * the stored row. The UI then edits through update, the identity setters and the product photo
 * methods. Saving writes the identity first and then the profile. The shared fields
 * resolvedPersonaId and loaded are set only inside load's coroutine, so save, restore and clear
 * calls made before that coroutine runs act on a null persona.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.feature.socialpublish.domain.PersonaIdentityDraft
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.StylePersonaTemplateCatalog
import com.sysatra.feature.socialpublish.service.ActivePersonaStore
import com.sysatra.feature.socialpublish.service.PersonaProductPhotoStore
import com.sysatra.feature.socialpublish.service.PublishContextService
import com.sysatra.feature.socialpublish.service.StylePersonaTemplateApplicator
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class PublishContextEditorViewModel @Inject constructor(
    private val publishContextService: PublishContextService,
    private val activePersonaStore: ActivePersonaStore,
    private val database: SysaTraDatabase,
    private val productPhotoStore: PersonaProductPhotoStore,
) : ViewModel() {
    private val _state = MutableStateFlow(PublishContextProfile.Default)
    val state: StateFlow<PublishContextProfile> = _state.asStateFlow()
    private val _identity = MutableStateFlow(PersonaIdentityEditorUi())
    /**
     * Stays null when no persona was asked for or the asked-for row no longer exists; identity
     * saves then stop early and the service receives null.
     */
    private var resolvedPersonaId: String? = null
    /**
     * Set only after the first loadForEditor result is in state, and it gates every profile save.
     */
    private var loaded = false

    fun load(personaId: String?, resolveActivePersona: Boolean) {
        viewModelScope.launch {
            resolvedPersonaId = resolvePersonaId(personaId, resolveActivePersona)
            _state.value = publishContextService.loadForEditor(resolvedPersonaId)
            loaded = true
            val entity = resolvedPersonaId?.let { database.stylePersonaDao().getById(it) }
            // Only a found row gets canEdit = true, which saveIdentityIfNeeded requires; a blank
            // sourceTemplateId becomes null.
            _identity.value = entity?.let {
                PersonaIdentityEditorUi(
                    canEdit = true,
                    name = it.displayName,
                    emoji = it.emoji,
                    sourceTemplateId = it.sourceTemplateId.ifBlank { null },
                )
            } ?: PersonaIdentityEditorUi()
        }
    }

    /**
     * Checks in order: a non-blank fallback wins; with no resolved id the result is "当前发布偏好" if
     * the active persona was requested, else "默认发布". A found row gives emoji, space, name.
     * Resolving here may also clear a stale active id.
     */
    suspend fun resolveScreenTitle(
        personaId: String?,
        resolveActivePersona: Boolean,
        fallbackTitle: String?,
    ): String {
        if (!fallbackTitle.isNullOrBlank()) return fallbackTitle
        val id = resolvePersonaId(personaId, resolveActivePersona)
        if (id == null && resolveActivePersona) return "当前发布偏好"
        if (id == null) return "默认发布"
        val entity = database.stylePersonaDao().getById(id)
        return if (entity != null) {
            "${entity.emoji} ${entity.displayName}"
        } else {
            "当前发布偏好"
        }
    }

    // Returns the id only if the persona still exists; a stale active id is cleared.
    private suspend fun resolvePersonaId(
        personaId: String?,
        resolveActivePersona: Boolean,
    ): String? {
        // An explicit personaId takes precedence over the active id.
        val candidate = when {
            personaId != null -> personaId
            resolveActivePersona -> activePersonaStore.activeId()
            else -> null
        } ?: return null
        if (database.stylePersonaDao().getById(candidate) != null) {
            return candidate
        }
        // The active id is cleared only if it is the stale candidate, so a stale explicit id
        // leaves a different active persona in place.
        if (activePersonaStore.activeId() == candidate) {
            activePersonaStore.clearActiveId()
        }
        return null
    }

    /**
     * StateFlow.update may rerun transform when writes race, so transform should have no side
     * effects.
     */
    fun update(transform: (PublishContextProfile) -> PublishContextProfile) {
        _state.update(transform)
    }

    internal val identity: StateFlow<PersonaIdentityEditorUi> = _identity.asStateFlow()

    fun updateIdentityName(name: String) {
        // take(20) keeps the first 20 chars, so a 25-char name loses its last 5.
        _identity.update { it.copy(name = name.take(20)) }
    }

    fun updateIdentityEmoji(emoji: String) {
        // take counts UTF-16 chars, so 2 fits one surrogate-pair emoji but cuts longer sequences.
        _identity.update { it.copy(emoji = emoji.take(2)) }
    }

    /**
     * Does nothing unless there is a resolved id, a stored row, a non-blank template id and a
     * catalog template. Reloading afterwards replaces any unsaved profile edits, while identity is
     * not reloaded.
     */
    fun restoreTemplateDefaults() {
        viewModelScope.launch {
            val personaId = resolvedPersonaId ?: return@launch
            val entity = database.stylePersonaDao().getById(personaId) ?: return@launch
            val templateId = entity.sourceTemplateId.ifBlank { null } ?: return@launch
            val template = StylePersonaTemplateCatalog.template(templateId) ?: return@launch
            database.stylePersonaDao().upsert(
                StylePersonaTemplateApplicator.applyDefaults(entity, template),
            )
            _state.value = publishContextService.loadForEditor(personaId)
        }
    }

    /**
     * Serializes saveNowAndAwait and flushIdentity so their read-then-upsert steps do not
     * interleave.
     */
    private val persistMutex = Mutex()

    suspend fun saveNowAndAwait() {
        persistMutex.withLock {
            // The name goes first: the profile save pushes the stored persona, and the push's copy
            // of it replaces the local row.
            saveIdentityIfNeeded()
            // Until load finishes the state is still the default, which must not overwrite the
            // stored profile.
            if (loaded) publishContextService.saveForEditor(_state.value, resolvedPersonaId)
        }
    }

    fun saveBlockingOnDispose() {
        // Blocks the calling thread until both writes finish, in the same order as
        // saveNowAndAwait.
        runBlocking {
            saveIdentityIfNeeded()
            if (loaded) publishContextService.saveForEditor(_state.value, resolvedPersonaId)
        }
    }

    fun flushIdentity() {
        viewModelScope.launch {
            persistMutex.withLock {
                saveIdentityIfNeeded()
            }
        }
    }

    private suspend fun saveIdentityIfNeeded() {
        val personaId = resolvedPersonaId ?: return
        val identity = _identity.value
        if (!identity.canEdit) return
        // Re-reads the row so the copy keeps all other fields as currently stored.
        val entity = database.stylePersonaDao().getById(personaId) ?: return
        val patch = PersonaIdentityDraft.patch(
            entity.displayName,
            entity.emoji,
            identity.name,
            identity.emoji,
        ) ?: return
        database.stylePersonaDao().upsert(
            entity.copy(
                displayName = patch.displayName,
                emoji = patch.emoji,
            ),
        )
    }

    fun clear() {
        viewModelScope.launch {
            publishContextService.clearForEditor(resolvedPersonaId)
            // Only the profile is reset; the identity flow keeps its edits.
            _state.value = PublishContextProfile.Default
        }
    }

    suspend fun loadProductPhotoCandidates(): List<LocalAssetGridProjection> {
        return database.localAssetDao().getAlbumAddPickerGridProjections()
    }

    /**
     * An empty list returns before any coroutine starts.
     */
    fun addProductPhotos(productIndex: Int, mediaIds: List<Long>) {
        if (mediaIds.isEmpty()) return
        viewModelScope.launch {
            // Photos are fetched before update so that a rerun of the lambda does not fetch again.
            val photos = productPhotoStore.photosFromMediaIds(mediaIds)
            _state.update { profile ->
                val items = profile.products.toMutableList()
                // An out-of-range index returns the profile unchanged.
                val product = items.getOrNull(productIndex) ?: return@update profile
                val existingIds = product.photos.map { it.mediaId }.toSet()
                // Example: 7 photos plus 4 picks, one already present, gives 7 + 3 = 10, and
                // take(9) drops the last new photo.
                val added = photos.filterNot { it.mediaId in existingIds }
                items[productIndex] = product.copy(
                    photos = (product.photos + added).take(9),
                )
                profile.copy(products = items)
            }
        }
    }

    /**
     * Matches on photo id, not mediaId; an unknown index leaves the profile unchanged.
     */
    fun removeProductPhoto(productIndex: Int, photoId: String) {
        _state.update { profile ->
            val items = profile.products.toMutableList()
            val product = items.getOrNull(productIndex) ?: return@update profile
            items[productIndex] = product.copy(
                photos = product.photos.filterNot { it.id == photoId },
            )
            profile.copy(products = items)
        }
    }
}
