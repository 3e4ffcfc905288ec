package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistDraftCreditKind
import com.sysatra.feature.wishlist.domain.wishlistAiDraftConfirmAssignments
import com.sysatra.feature.wishlist.domain.wishlistDraftCreditKind
import com.sysatra.feature.wishlist.domain.wishlistDraftHasEnoughCredits
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistFromFootprintViewModel(
    private val repository: SysaTraRepository,
    private val creditLedger: WishlistDraftCreditLedger,
) : ViewModel() {

    private val _uiState = MutableStateFlow(WishlistFromFootprintUiState())
    var createdWishlistId: String? = null

    private var generationId: String = UUID.randomUUID().toString()

    private val addedPlaceIds = linkedMapOf<String, String>()
    private var didSeeQuotaMismatch = false
    private var creditCheck = 0
    private var creditChecking = false
    private var creditJob: kotlinx.coroutines.Job? = null

    fun setCategory(wire: String) {
        // Edits are blocked while saving or generating.
        if (_uiState.value.saving || _uiState.value.generatingDraft) return
        _uiState.update { it.copy(category = wire, categoryTouched = true) }
    }

    fun setDraftTitle(value: String) {
        if (_uiState.value.saving || _uiState.value.generatingDraft) return
        _uiState.update { it.copy(draftError = null, draft = it.draft.copy(title = value)) }
    }

    fun setDraftIntro(value: String) {
        if (_uiState.value.saving || _uiState.value.generatingDraft) return
        _uiState.update { it.copy(draftError = null, draft = it.draft.copy(intro = value)) }
    }

    fun removeDraftStop(index: Int) {
        val s = _uiState.value
        // A stale or out-of-range index is ignored.
        if (s.saving || s.generatingDraft || index !in s.draft.stops.indices) return
        _uiState.update { state ->
            state.copy(draft = state.draft.copy(stops = state.draft.stops.filterIndexed { i, _ -> i != index }))
        }
        refreshDraftRoute()
    }

    fun dismissCreditConfirm() {
        _uiState.update { it.copy(creditConfirm = false) }
    }

    fun confirmCreditSpend() {
        // Acts only while the confirm prompt is showing, and closes it before generating.
        if (!_uiState.value.creditConfirm) return
        _uiState.update { it.copy(creditConfirm = false) }
        regenerateDraft()
    }

    fun dismissRecharge() {
        _uiState.update { it.copy(showRecharge = false) }
    }

    fun requestAiDraft() {
        val s = _uiState.value
        // Refuses while a prompt is open or a check is already running, and when there is no scan
        // to draft from.
        if (s.generatingDraft || s.creditConfirm || s.showRecharge || creditChecking || !s.hasScan) return
        val check = ++creditCheck
        creditChecking = true
        creditJob?.cancel()
        creditJob = viewModelScope.launch {
            try {
                val freeRemaining = creditLedger.freeRemaining()
                val kind = wishlistDraftCreditKind(freeRemaining)
                var remaining: Int? = null
                if (kind == WishlistDraftCreditKind.Paid) {
                    // A failed quota lookup leaves the balance unknown and still allows confirming.
                    remaining = try {
                        repository.fetchCaptionQuota().creditsRemaining
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                    // Only a known, insufficient balance opens the recharge prompt and skips the
                    // confirm step.
                    if (remaining != null && !wishlistDraftHasEnoughCredits(remaining)) {
                        _uiState.update {
                            it.copy(creditPiRemaining = remaining, showRecharge = true)
                        }
                        return@launch
                    }
                }
                _uiState.update {
                    it.copy(
                        creditConfirm = true,
                        creditKind = kind,
                        creditFreeRemaining = freeRemaining,
                        creditPiRemaining = remaining,
                    )
                }
            } finally {
                // Only the newest check may clear the flag, so a superseded job's cleanup cannot
                // reopen requests while a later check is still running.
                if (check == creditCheck) creditChecking = false
            }
        }
    }

    fun retryDraft() {
        // After a quota mismatch the retry goes back through the credit check; otherwise it
        // retries with the current generationId.
        if (didSeeQuotaMismatch) {
            requestAiDraft()
        } else {
            generateDraft(rotateId = false)
        }
    }

    fun regenerateDraft() {
        if (_uiState.value.generatingDraft) return
        didSeeQuotaMismatch = false
        // Rotated here, with the previous result cleared, so the new draft starts fresh;
        // generateDraft is then told not to rotate again.
        generationId = UUID.randomUUID().toString()
        createdWishlistId = null
        addedPlaceIds.clear()
        generateDraft(rotateId = false)
    }

    fun applyDraftBack() {
        val s = _uiState.value
        if (s.saving || s.generatingDraft) return
        val assignments = wishlistAiDraftConfirmAssignments(s.draft.stops, routeClusters(s))
        val confirmed = s.confirmed.toMutableMap()
        val ignored = s.ignored.toMutableSet()
        assignments.forEach { (clusterId, place) ->
            confirmed[clusterId] = place
            ignored.remove(clusterId)
        }
        _uiState.update { state ->
            state.copy(
                step = WishlistFootprintStep.ConfirmHold,
                confirmed = confirmed,
                ignored = ignored,
                selectedClusterId = null,
            )
        }
        refreshRoute()
    }

    fun clearQuota() {
        _uiState.update { it.copy(quotaExceeded = null) }
    }

    fun consumeFinished() {
        _uiState.update { it.copy(finished = null) }
    }

}
