package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.yield

// This file holds one part of TimelineViewModel. It shows the photo-jump routine: it cancels any
// earlier jump, resets the jump state, then runs a launched job that waits for the library to settle
// and publishes the scroll target for the requested date.
//
// Members used here but declared in other parts:
//   fun exitSelectionMode()
//   fun dismissViewer()
//   suspend fun ensureAllLibraryChipForPhotoJump()
//   fun settledAllLibrarySections(): List<TimelineSection>?
//   suspend fun tryPrefetchOnePage(): Boolean?
//   fun invalidateDateJumpIntent()
class TimelineViewModel(
    private val snapshotStore: TimelineSnapshotStore,
) : ViewModel() {
    private var photoJumpJob: Job? = null
    private lateinit var photoJumpGeneration: AtomicLong
    private lateinit var photoJumpActive: AtomicBoolean
    private lateinit var _photoJumpProgressVisible: MutableStateFlow<Boolean>
    private lateinit var _photoJumpScrollTarget: MutableStateFlow<TimelineDateJumpScrollTarget?>
    lateinit var chipSelection: MutableStateFlow<TimelineChipSelection>

    private fun requestPhotoJump(targetDateMillis: Long) {
        photoJumpJob?.cancel()
        invalidateDateJumpIntent()
        // Each request takes a new generation. The job checks it after every suspension, so a
        // superseded job stops without publishing a target or clearing the progress state.
        val generation = photoJumpGeneration.incrementAndGet()
        photoJumpActive.set(true)
        _photoJumpProgressVisible.value = true
        // Clear the previous jump's target so nothing scrolls to a stale index before this job
        // publishes one.
        _photoJumpScrollTarget.value = null
        dismissViewer()
        exitSelectionMode()
        photoJumpJob = viewModelScope.launch {
            val started = System.currentTimeMillis()
            // The jump gives up after 30 s. For example, started = 1_000 gives a deadline of
            // 31_000.
            val deadlineMs = started + 30_000L
            try {
                // Suspend once so that a request made straight after this one supersedes it before
                // any work starts.
                yield()
                if (photoJumpGeneration.get() != generation) return@launch
                ensureAllLibraryChipForPhotoJump()
                while (isActive && photoJumpGeneration.get() == generation) {
                    // Stop if the chip moves off All, because the sections no longer match the
                    // list being scrolled.
                    if (chipSelection.value.selected != TimelineLibraryChip.All) break
                    val sections = settledAllLibrarySections()
                    if (sections == null) {
                        // Sections not settled yet: poll until the deadline passes.
                        if (System.currentTimeMillis() >= deadlineMs) break
                        delay(250L)
                        continue
                    }
                    val exactIndex = TimelinePhotoJumpLanding.lazyIndex(
                        targetDateMillis = targetDateMillis,
                        sections = sections,
                        snapToFirstNewerItem = false,
                    )
                    if (exactIndex != null) {
                        // The target carries its generation so collectors can tell which request
                        // it belongs to.
                        _photoJumpScrollTarget.value = TimelineDateJumpScrollTarget(
                            generation = generation,
                            lazyIndex = exactIndex,
                        )
                        // Let collectors see the target before the finally block runs and hides
                        // progress.
                        yield()
                        break
                    }
                    val hydrated = snapshotStore.isFullyHydrated.value &&
                        !snapshotStore.isTailHydrating.value
                    // Snap to the first newer item only when no further loading can add the exact
                    // date, or time is up.
                    if (hydrated || System.currentTimeMillis() >= deadlineMs) {
                        val snappedIndex = TimelinePhotoJumpLanding.lazyIndex(
                            targetDateMillis = targetDateMillis,
                            sections = sections,
                            snapToFirstNewerItem = true,
                        )
                        if (snappedIndex != null) {
                            _photoJumpScrollTarget.value = TimelineDateJumpScrollTarget(
                                generation = generation,
                                lazyIndex = snappedIndex,
                            )
                            yield()
                        }
                        break
                    }
                    // true means a page loaded and null means try again, so both poll. false means
                    // no pages remain.
                    when (tryPrefetchOnePage()) {
                        true -> delay(250L)
                        false -> {
                            // No more pages: land on the closest newer item of the latest sections.
                            delay(250L)
                            if (photoJumpGeneration.get() == generation) {
                                val latestSections = settledAllLibrarySections()
                                val snappedIndex = if (latestSections != null) {
                                    TimelinePhotoJumpLanding.lazyIndex(
                                        targetDateMillis = targetDateMillis,
                                        sections = latestSections,
                                        snapToFirstNewerItem = true,
                                    )
                                } else {
                                    null
                                }
                                if (snappedIndex != null) {
                                    _photoJumpScrollTarget.value = TimelineDateJumpScrollTarget(
                                        generation = generation,
                                        lazyIndex = snappedIndex,
                                    )
                                    yield()
                                }
                            }
                            break
                        }
                        null -> delay(250L)
                    }
                }
            } finally {
                // Keep progress shown for its minimum visible time, but only while this job is
                // still current.
                if (photoJumpGeneration.get() == generation) {
                    val holdMs = DateJumpToastMinVisible.remaining(
                        startedAtMs = started,
                        nowMs = System.currentTimeMillis(),
                    )
                    if (holdMs > 0) delay(holdMs)
                }
                // Check again after the hold. A newer jump started meanwhile owns the progress
                // flag and must keep it.
                if (photoJumpGeneration.get() == generation) {
                    _photoJumpProgressVisible.value = false
                    photoJumpActive.set(false)
                }
            }
        }
    }

}
