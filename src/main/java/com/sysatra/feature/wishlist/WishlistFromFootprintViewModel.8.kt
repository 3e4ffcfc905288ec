package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistAiDraftRequest
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistAiDraftFailure
import com.sysatra.feature.wishlist.domain.wishlistAiDraftAnchors
import com.sysatra.feature.wishlist.domain.wishlistAiDraftDateText
import com.sysatra.feature.wishlist.domain.wishlistAiDraftFrom
import com.sysatra.feature.wishlist.domain.wishlistAiDraftRemoteFailure
import com.sysatra.feature.wishlist.domain.wishlistAiDraftSelectedStops
import com.sysatra.feature.wishlist.domain.wishlistDraftCreditInsufficient
import com.sysatra.feature.wishlist.domain.wishlistDraftCreditMismatch
import com.sysatra.feature.wishlist.domain.wishlistDraftExpectedCredits
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistFromFootprintViewModel(
    private val repository: SysaTraRepository,
) : ViewModel() {
    private var draftRun: Int = 0
    private var draftJob: Job? = null

    private fun generateDraft(rotateId: Boolean) {
        // Only one generation at a time; a call while one is running does nothing.
        if (_uiState.value.generatingDraft) return

        if (rotateId) {
            // Without rotation the previous generationId is sent again, so a retry reuses the
            // identifier of the earlier attempt.
            generationId = UUID.randomUUID().toString()
        }
        // Each run gets its own number; results of an older run leave the state alone.
        val run = ++draftRun
        _uiState.update {
            it.copy(
                step = WishlistFootprintStep.AiPreview,
                errorMessage = null,
                generatingDraft = true,
                draftFailure = null,
            )
        }
        // Cancelling the older job is not enough because its code may already be past a suspension
        // point, so every state write below also checks the run number.
        draftJob?.cancel()
        draftJob = viewModelScope.launch {
            try {
                // Waits for preparation before reading state. A newer run may start during the
                // wait, so the run number is checked again right after.
                prepareJob?.join()
                if (run != draftRun) return@launch
                val s = _uiState.value
                val route = routeClusters(s)
                val anchors = wishlistAiDraftAnchors(route, zone)
                if (anchors.isEmpty()) {
                    _uiState.update {
                        // Checked again inside the update because draftRun may have moved on since
                        // the earlier check.
                        if (run == draftRun) {
                            it.copy(
                                draftFailure = WishlistAiDraftFailure.NoAnchors,
                            )
                        } else {
                            it
                        }
                    }
                    return@launch
                }
                val selectedStops = wishlistAiDraftSelectedStops(route, s.confirmed, s.ignored)
                val response = repository.generateWishlistAiDraft(
                    WishlistAiDraftRequest(
                        cityCandidates = scannedCityNames,
                        startDate = wishlistAiDraftDateText(tripStartMillis, zone),
                        endDate = wishlistAiDraftDateText(s.endMillis, zone),
                        nodes = anchors,
                        selectedStops = selectedStops.takeIf { it.isNotEmpty() },
                        generationId = generationId,
                        expectedCredits = wishlistDraftExpectedCredits(creditLedger.freeRemaining()),
                    ),
                )
                // Only the latest run updates the credit ledger and generationId; a stale response
                // changes nothing.
                if (run == draftRun) {
                    creditLedger.syncAfterSuccess(
                        charged = response.creditsCharged,
                        remaining = response.freeRemaining,
                    )
                    // After a success the next request gets a fresh identifier.
                    generationId = UUID.randomUUID().toString()
                    _uiState.update {
                        if (run == draftRun) {
                            it.copy(
                                draftGenerated = true,
                                draftRoute = null,
                                draftRouteError = null,
                                aiDraft = wishlistAiDraftFrom(response),
                                logicalResolving = false,
                                draftFailure = null,
                            )
                        } else {
                            it
                        }
                    }
                    refreshDraftRoute()
                }
            } catch (ce: CancellationException) {
                // Rethrown so a cancelled run is not reported as a failed draft.
                throw ce
            } catch (e: Exception) {
                if (run == draftRun) {
                    val apiError = e as? ApiException
                    // Joins whichever of these texts are present with spaces; it is empty when
                    // none are.
                    val lower = listOfNotNull(
                        apiError?.payload?.error,
                        apiError?.payload?.message,
                        apiError?.message,
                    ).joinToString(" ")
                    when {
                        // A credit mismatch is checked before insufficient credit, so a code that
                        // matches both takes this branch.
                        apiError != null && wishlistDraftCreditMismatch(apiError.code) -> {
                            // Local and server credit counts disagree: treat the free quota as used up.
                            creditLedger.markExhausted()
                            didSeeQuotaMismatch = true
                            _uiState.update {
                                it.copy(
                                    draftFailure = WishlistAiDraftFailure.Failed,
                                )
                            }
                        }
                        // Insufficient credit sets creditsExhausted and leaves draftFailure unset.
                        apiError != null && wishlistDraftCreditInsufficient(apiError.code, lower) -> {
                            _uiState.update {
                                it.copy(
                                    creditsExhausted = true,
                                )
                            }
                        }
                        else -> _uiState.update {
                            it.copy(
                                draftFailure = wishlistAiDraftRemoteFailure(
                                    status = apiError?.code ?: 0,
                                    text = lower,
                                ),
                            )
                        }
                    }
                }
            } finally {
                // A superseded run must not clear the flag that belongs to the newer run.
                if (run == draftRun) {
                    _uiState.update {
                        it.copy(
                            generatingDraft = false,
                        )
                    }
                }
            }
        }
    }
    private var generationId: String? = null
    private lateinit var _uiState: MutableStateFlow<WishlistFromFootprintUiState>
    private lateinit var zone: ZoneId
    private var tripStartMillis: Long = 0L
    private var scannedCityNames: List<String>? = null
    private lateinit var creditLedger: WishlistDraftCreditLedger
    private var didSeeQuotaMismatch = false
    private var prepareJob: Job? = null
}
