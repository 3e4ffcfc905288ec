package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.domain.KeyFactSpec
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.ProductRecognitionBanner
import com.sysatra.feature.socialpublish.domain.ProductRecognitionPrefill
import com.sysatra.feature.socialpublish.domain.ShopCard
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SocialDraftEntryViewModel(
    context: Context,
) : ViewModel() {

    private val draftContextAssembler = SocialDraftContextAssembler(context)
    private val _state = MutableStateFlow(SocialDraftEntryUiState())

    /**
     * Switches the active persona, migrates the key-fact values into the persona's template and
     * clears the product selection. When photos are loaded, the caption context is rebuilt for
     * the new persona.
     */
    fun switchPersona(optionId: String, draftViewModel: SocialDraftViewModel) {
        val selectedPersonaId = SocialDraftPersonaOption.personaId(optionId)
        // The rebuild below reads records and refs from this snapshot, taken before the persona
        // changes.
        val snapshot = _state.value
        // Re-selecting the active persona returns here, so the product selection and key facts are
        // kept.
        if (selectedPersonaId == snapshot.selectedPersonaId) return

        val selectedOption = snapshot.personaOptions.firstOrNull { option ->
            option.personaId == selectedPersonaId
        }
        // Null when no option carries this persona ID; the migration then receives a null target
        // template.
        val targetTemplateId = selectedOption?.sourceTemplateId
        val migratedFacts = KeyFactSpec.migratedValues(
            values = snapshot.keyFactValuesById.map { (id, value) -> KeyFactValue(id = id, value = value) },
            oldTemplateId = snapshot.keyFactTemplateId,
            newTemplateId = targetTemplateId,
        )
        _state.update { state ->
            state.copy(
                selectedPersonaId = selectedPersonaId,
                selectedProductNames = emptySet(),
                heroProductName = null,
                productBindingsByRef = emptyMap(),
                productRecognitionBanner = null,
                keyFactValuesById = migratedFacts.associate { fact -> fact.id to fact.value },
                keyFactTemplateId = targetTemplateId,
            )
        }
        // The caption context is rebuilt only when photos are loaded; otherwise just the scene is
        // synced.
        if (snapshot.records.isNotEmpty() && snapshot.orderedRefs.isNotEmpty()) {
            viewModelScope.launch {
                val rebuilt = draftContextAssembler.rebuildContext(
                    records = snapshot.records,
                    orderedRefs = snapshot.orderedRefs,
                    activePlatform = draftViewModel.uiState.value.platform,
                    personaSelection = SocialDraftContextAssembler.PersonaSelection(personaId = selectedPersonaId),
                )
                // Product labels are cleared in the rebuilt context to match the selection cleared
                // above.
                _state.update { state ->
                    state.copy(
                        captionContext = rebuilt.context.copy(
                            productLabels = emptySet(),
                            heroProductLabel = null,
                        ),
                        modificationDatesByRef = rebuilt.modificationDatesByRef,
                    )
                }
                draftViewModel.syncPersonaWritingStyle(
                    archetype = rebuilt.context.captionArchetype,
                    detailLevel = rebuilt.context.detailLevel,
                )
                // The scene sync runs after the rebuilt context is stored, and in both branches.
                syncDraftPersonaScene(draftViewModel)
            }
        } else {
            syncDraftPersonaScene(draftViewModel)
        }
    }

    /** Switches persona by the option's source template ID. */
    fun switchToTemplatePersona(templateId: String, draftViewModel: SocialDraftViewModel) {
        // An unknown template ID does nothing, so the current persona and selection stay as they
        // are.
        val option = _state.value.personaOptions.firstOrNull { candidate ->
            candidate.sourceTemplateId == templateId
        } ?: return
        switchPersona(option.id, draftViewModel)
    }

    /** Toggles a product in the multi-select set. Toggling off a hero clears the hero. */
    fun toggleProduct(name: String) {
        _state.update { state ->
            val nextSelected = state.selectedProductNames.toMutableSet()
            var nextHero = state.heroProductName
            if (name in nextSelected) {
                nextSelected.remove(name)
                // The hero must stay inside the selected set, so deselecting the hero also clears
                // it.
                if (nextHero == name) nextHero = null
            } else {
                nextSelected.add(name)
            }
            // The caption context mirrors the selection so both always carry the same labels and
            // hero.
            val nextContext = state.captionContext.copy(
                productLabels = nextSelected,
                heroProductLabel = nextHero,
            )
            state.copy(
                selectedProductNames = nextSelected,
                heroProductName = nextHero,
                captionContext = nextContext,
            )
        }
    }

    /** Marks a product as the current hero and selects it. Toggling the same hero off clears it. */
    fun toggleHero(name: String) {
        _state.update { state ->
            val nextHero = if (state.heroProductName == name) null else name
            // The product is added to the selection even when the hero is being cleared, so
            // un-heroing keeps it selected.
            val nextSelected = state.selectedProductNames + name
            val nextContext = state.captionContext.copy(
                productLabels = nextSelected,
                heroProductLabel = nextHero,
            )
            state.copy(
                selectedProductNames = nextSelected,
                heroProductName = nextHero,
                captionContext = nextContext,
            )
        }
    }

    /** Saves a shop card for the selected persona and reloads the persona options once it is stored. */
    fun saveShopCard(card: ShopCard, draftViewModel: SocialDraftViewModel) {
        // Without a selected persona nothing is saved.
        val personaId = _state.value.selectedPersonaId ?: return
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) {
                persistShopCard(personaId, card)
            }
            // A failed save leaves the persona options unchanged.
            if (saved) {
                reloadPersonaOptionsAndContext(draftViewModel)
            }
        }
    }

    fun runProductRecognition() {
        val snapshot = _state.value
        // This guard allows only one recognition at a time, and none while no photos are loaded.
        if (snapshot.isRecognizingProducts || snapshot.orderedRefs.isEmpty()) return
        // Any earlier banner is cleared so a stale result isn't shown while this run is in
        // progress.
        _state.update { it.copy(isRecognizingProducts = true, productRecognitionBanner = null) }

        viewModelScope.launch {
            val results = withContext(Dispatchers.IO) {
                // Recognition works on the refs as they were at launch; the check below compares
                // them with the current state.
                recognizeProducts(snapshot)
            }
            val (photoResults, shopCards) = results
            val current = _state.value
            // The selection changed while recognition was running; these results
            // no longer describe the photos on screen, so drop them.
            if (current.orderedRefs != snapshot.orderedRefs) {
                _state.update { it.copy(isRecognizingProducts = false) }
                return@launch
            }
            // The NoneFound banner is shown only when no photo has a match; the review still gets
            // every photo's result, unmatched ones included.
            val matchedResults = photoResults.filter { it.matches.isNotEmpty() }
            if (matchedResults.isEmpty()) {
                _state.update {
                    it.copy(
                        isRecognizingProducts = false,
                        productRecognitionBanner = ProductRecognitionBanner.NoneFound,
                    )
                }
            } else {
                _state.update {
                    it.copy(
                        isRecognizingProducts = false,
                        showProductRecognitionReview = true,
                        productReviewResults = photoResults,
                        productReviewShopCards = shopCards,
                    )
                }
            }
        }
    }

    /** Closes the recognition review sheet without writing anything. */
    fun dismissProductRecognitionReview() {
        _state.update { it.copy(showProductRecognitionReview = false) }
    }

    /**
     * Applies the confirmed recognition bindings to the photos, shows how many were applied
     * and closes the review sheet.
     */
    fun applyProductRecognitionSession(
        bindings: List<ProductRecognitionPrefill.ConfirmedPhotoBinding>,
    ) {
        // With no bindings nothing is applied, and the review sheet stays open.
        if (bindings.isEmpty()) return

        applySessionMarking(bindings)
        _state.update {
            it.copy(
                productRecognitionBanner = ProductRecognitionBanner.SessionApplied(bindings.size),
                showProductRecognitionReview = false,
            )
        }
    }

    private companion object
}
