package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TimelineViewModel : ViewModel() {

    private val dateJumpGeneration = AtomicLong()
    private var dateJumpJob: Job? = null
    private val photoJumpActive = AtomicBoolean(false)
    private val _toast = MutableStateFlow<TimelineToast?>(null)

    private val _dateJumpProgressVisible = MutableStateFlow(false)

    /** Spinner selama Lompat tanggal berjalan. */
    val dateJumpProgressVisible: StateFlow<Boolean> = _dateJumpProgressVisible

    private val _dateJumpScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)

    /** Indeks lazy yang sudah diketahui program untuk tanggal target. */
    val dateJumpScrollTarget: StateFlow<TimelineDateJumpScrollTarget?> = _dateJumpScrollTarget

    private val _photoJumpProgressVisible = MutableStateFlow(false)

    /** Spinner lompat foto — terpisah dari Lompat tanggal. */
    val photoJumpProgressVisible: StateFlow<Boolean> = _photoJumpProgressVisible

    fun requestDateJump(targetDateMillis: Long) {
        dateJumpJob?.cancel()
        // Each request bumps the generation, so a loop or cleanup left over from an earlier
        // request sees a mismatch and leaves the shared state alone.
        val generation = dateJumpGeneration.incrementAndGet()
        _dateJumpProgressVisible.value = true
        // Clear any earlier scroll target so the UI does not land on an index from a previous
        // jump.
        _dateJumpScrollTarget.value = null
        dateJumpJob = viewModelScope.launch {
            val shownAt = System.currentTimeMillis()

            try {
                var waitAttempts = 0
                // Batas waktu tunggu 30 detik sejak spinner muncul.
                val deadline = shownAt + 30_000L
                // Stops when the job is cancelled or when a newer request has changed the
                // generation.
                while (isActive && dateJumpGeneration.get() == generation) {
                    val state = uiState.value
                    // The search counts as settled only when scanning has stopped, the tail has
                    // finished hydrating and hydration is complete.
                    val readyToSettle =
                        !scanProgress.value.isRunning &&
                            !state.isTailHydrating &&
                            state.isFullyHydrated
                    val hasPhotosInMonth = TimelineDateJumpCalendar.hasPhotosInMonth(
                        targetDateMillis,
                        state.viewerPhotos,
                    )
                    val decision = TimelineDateJumpEvaluator.evaluate(
                        target = targetDateMillis,
                        sections = state.sections,
                        readyToSettle = readyToSettle,
                        hasPhotosInMonth,
                        waitAttempts,
                        120,
                        8,
                        dateJumpGeneration.get() == generation,
                    )
                    // Only the failure toast is acted on here. The spinner is always hidden in the
                    // finally block, whichever action comes back.
                    when (TimelineDateJumpFeedback.toastAction(decision)) {
                        DateJumpToastAction.KeepProgress -> Unit
                        DateJumpToastAction.Dismiss -> Unit
                        DateJumpToastAction.ShowFailure -> _toast.value = TimelineToast.DateJumpFailed
                    }
                    when (decision) {
                        TimelineDateJumpDecision.Found,
                        TimelineDateJumpDecision.Nearest,
                        -> {
                            val lazyIndex = TimelineDateJumpLanding.resolveLazyIndex(
                                target = targetDateMillis,
                                sections = state.sections,
                                decision = decision,
                                durationDescending = shouldUseDurationDesc(
                                    state.chipSelection,
                                    state.videoSortOrder,
                                ),
                            )
                            // With no resolvable index nothing is scrolled, but the jump still
                            // ends and the spinner is hidden.
                            if (lazyIndex != null) {
                                // The generation is carried with the index so a consumer can tell
                                // which request produced it.
                                _dateJumpScrollTarget.value = TimelineDateJumpScrollTarget(
                                    generation = generation,
                                    lazyIndex = lazyIndex,
                                )
                            }
                            return@launch
                        }
                        TimelineDateJumpDecision.NoPhotosInMonth -> return@launch
                        TimelineDateJumpDecision.Terminal -> return@launch
                        TimelineDateJumpDecision.Wait -> {
                            if (System.currentTimeMillis() >= deadline) {
                                // After the 30-second deadline, a failure toast is shown only if
                                // the data had settled. Otherwise the jump ends silently.
                                if (readyToSettle) {
                                    _toast.value = TimelineToast.DateJumpFailed
                                }
                                return@launch
                            }
                            delay(250L)
                            waitAttempts++
                        }
                    }
                }
            } finally {
                // Spinner tetap terlihat minimal selama durasi tertentu sebelum ditutup.
                if (dateJumpGeneration.get() == generation) {
                    val remaining = DateJumpToastMinVisible.remaining(shownAt, System.currentTimeMillis())
                    if (remaining > 0) {
                        delay(remaining)
                    }
                    // Checked again after the delay because a newer request may have started
                    // meanwhile, and that request now owns the spinner.
                    if (dateJumpGeneration.get() == generation) {
                        _dateJumpProgressVisible.value = false
                    }
                }
            }
        }
    }

    /** Batalkan niat lompat tanggal dan lompat foto yang tertunda. */
    fun onUserRequestedScrollToTop() {
        invalidateDateJumpIntent()
        invalidatePhotoJumpIntent()
    }

    /**
     * Konsumsi sekali permintaan lompat foto yang tertunda.
     */
    fun consumePendingPhotoJump() {
        // takePending hands out the pending intent, and a null result means there is nothing to
        // do.
        val intent = TimelinePhotoJumpHandoff.takePending() ?: return
        if (!TimelinePhotoJumpPolicy.hasJumpTarget(intent.dateTakenMillis)) return
        // The active flag and spinner are set before the jump starts, so isPhotoJumpActive already
        // reports true while it runs.
        photoJumpActive.set(true)
        _photoJumpProgressVisible.value = true
        requestPhotoJump(intent.dateTakenMillis)
    }

    fun isPhotoJumpActive(): Boolean = photoJumpActive.get()

    fun abandonPhotoJump() {
        invalidatePhotoJumpIntent()
    }

}
