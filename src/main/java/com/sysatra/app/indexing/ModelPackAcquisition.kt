/*
 * Keeps the on-device model packs for the enabled library-analysis goals installed, and reports
 * each goal's progress to ModelResourceStatusStore. A single background loop, woken by kick, runs
 * prepare passes under a mutex. Each pass resets goals that are neither ordered nor enabled, marks
 * already installed goals Ready, fetches the catalog and then downloads the missing files goal by
 * goal. The pass result decides whether the loop sleeps until the next kick or retries after an
 * exponential delay. Preferences are re-read at several points during a pass, so switching a goal
 * off takes effect between goals and between files.
 */
package com.sysatra.app.indexing

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.util.Log
import com.sysatra.core.common.ModelPackFiles
import com.sysatra.core.network.ModelCatalogResult
import com.sysatra.core.network.ModelDownloadOrder
import com.sysatra.core.network.ModelFileResult
import com.sysatra.core.network.ModelPack
import com.sysatra.core.network.ModelPackDownloader
import com.sysatra.core.network.ModelPackGoal
import com.sysatra.core.network.ModelPackMatch
import com.sysatra.core.network.ModelPackMatchCheck
import com.sysatra.core.network.ModelPackResources
import com.sysatra.feature.common.LibraryAnalysisGoal
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.ModelResourcePhase
import com.sysatra.feature.common.ModelResourceStatusStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Singleton, so every caller shares one loop, one wake channel and one mutex; an installed goal
 * triggers index scheduling through the lazily resolved scheduler provider.
 */
@Singleton
class ModelPackAcquisition @Inject constructor(
    @ApplicationContext private val context: Context,
    private val preferences: LibraryAnalysisPreferences,
    private val downloader: ModelPackDownloader,
    private val resources: ModelResourceStatusStore,
    private val scheduler: Provider<LibraryIndexScheduler>,
) {
    /**
     * SupervisorJob keeps the scope alive if the loop coroutine fails, so a later kick can launch
     * a new loop on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    /**
     * Conflated, so any number of kicks made while a pass runs collapse into a single pending
     * signal.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Guards the check-then-launch of loop so concurrent kick calls cannot start two loops.
     */
    private val startLock = Any()
    private var loop: Job? = null

    /**
     * Starts the loop first so the signal always has a receiver; trySend never suspends on a
     * conflated channel.
     */
    fun kick() { startLoop(); wake.trySend(Unit) }

    /** One supervised loop that survives a failed pass: a retryable or failed
     *  pass backs off exponentially up to [MAX_RETRY_MS], while a settled or
     *  idle pass waits for the next wake signal. Pending wake signals are
     *  drained at the start of every pass. */
    private fun startLoop() {
        synchronized(startLock) {
            // A new loop is launched only when there is none yet or the previous one is no longer
            // active.
            if (loop?.isActive == true) return
            loop = scope.launch {
                var backoff = INITIAL_RETRY_MS
                while (true) {
                    drainWake()
                    // An exception thrown by prepare is logged and handled like a retryable pass,
                    // so the loop keeps running.
                    val outcome = runCatching { prepare() }
                        .onFailure { Log.w(TAG, "model prepare failed", it) }
                        .getOrDefault(PrepareOutcome.Retryable)
                    when (outcome) {
                        PrepareOutcome.Settled, PrepareOutcome.Idle -> {
                            // Suspends with no timeout until the next kick.
                            wake.receive()
                            backoff = INITIAL_RETRY_MS
                        }
                        PrepareOutcome.Retryable -> {
                            // Example: with no kicks the waits are 2000, 4000, 8000, 16000 and
                            // then 30000 ms, because 32000 is capped; a kick during any wait
                            // resets the delay to 2000.
                            val woken = withTimeoutOrNull(backoff) { wake.receive() } != null
                            backoff = if (woken) INITIAL_RETRY_MS
                                      else (backoff * 2).coerceAtMost(MAX_RETRY_MS)
                        }
                    }
                }
            }
        }
    }

    /**
     * Discards signals sent during the previous pass, since the coming pass already sees the
     * current state.
     */
    private fun drainWake() { while (wake.tryReceive().isSuccess) Unit }

    /**
     * The mutex keeps passes from overlapping, and statuses are written while holding it.
     */
    private suspend fun prepare(): PrepareOutcome = mutex.withLock {
        val order = currentOrder()
        // Goals that are neither in the current order nor enabled are reset to Idle.
        ModelPackGoal.entries
            .filter { it !in order && toAnalysis(it) !in enabledGoals() }
            .forEach { resources.update(toAnalysis(it), ModelResourcePhase.Idle) }
        // With nothing ordered, the pass ends after the reset above and the loop waits for a kick.
        if (order.isEmpty()) return@withLock PrepareOutcome.Idle
        val installed = installedPaths()
        // A goal is pending if any of its required resources is missing from the installed set.
        val pending = order.filter { goal -> ModelPackResources.forGoal(goal).any { it.relativePath !in installed } }
        order.filterNot { it in pending }
            .forEach { resources.update(toAnalysis(it), ModelResourcePhase.Ready) }
        // Every ordered goal is installed, so the catalog is never fetched.
        if (pending.isEmpty()) return@withLock PrepareOutcome.Settled
        pending.forEach { resources.update(toAnalysis(it), ModelResourcePhase.Preparing) }
        // The catalog is requested only when at least one goal is pending.
        when (val catalog = downloader.catalog("1.0.7", Build.VERSION.SDK_INT)) {
            is ModelCatalogResult.Transport -> {
                // The same catalog failure phase is written to every pending goal.
                val phase = if (catalog.retryable) ModelResourcePhase.WaitingToRetry
                            else ModelResourcePhase.Unavailable
                pending.forEach { resources.update(toAnalysis(it), phase) }
                // A non-retryable catalog failure settles; a retryable one retries.
                if (catalog.retryable) PrepareOutcome.Retryable else PrepareOutcome.Settled
            }
            is ModelCatalogResult.Ok -> downloadPending(pending, catalog, installed)
        }
    }

    private fun downloadPending(
        pending: List<ModelPackGoal>,
        catalog: ModelCatalogResult.Ok,
        installed: Set<String>,
    ): PrepareOutcome {
        var retryable = false
        for (goal in pending) {
            // Preferences are read again for each goal, so a change made while an earlier goal
            // downloaded is seen here.
            if (toAnalysis(goal) !in enabledGoals()) {
                // A goal disabled since the order was computed is reset to Idle
                // rather than treated as a retryable fault.
                resources.update(toAnalysis(goal), ModelResourcePhase.Idle)
                continue
            }
            // Missing and Untrusted settle the goal without setting retryable, so they alone never
            // cause a backoff retry.
            when (ModelPackMatchCheck.classify(goal, catalog.trusted, catalog.untrusted)) {
                ModelPackMatch.Missing -> {
                    resources.update(toAnalysis(goal), ModelResourcePhase.Unavailable)
                    continue
                }
                ModelPackMatch.Untrusted -> {
                    resources.update(toAnalysis(goal), ModelResourcePhase.Untrusted)
                    continue
                }
                ModelPackMatch.Available -> Unit
            }
            // The first trusted pack that yields Available resources wins.
            val pack = catalog.trusted
                .first { ModelPackMatchCheck.classify(goal, listOf(it), emptyList()) == ModelPackMatch.Available }
            // Goals are processed in order, and a retryable failure does not stop the later goals
            // in the same pass.
            when (val outcome = downloadGoal(goal, pack, installed)) {
                FileOutcome.Installed -> {
                    resources.update(toAnalysis(goal), ModelResourcePhase.Ready)
                    // Scheduling is requested after each goal finishes installing, not once per
                    // pass.
                    scheduler.get().scheduleIndexIfNeeded()
                }
                FileOutcome.Retryable -> {
                    resources.update(toAnalysis(goal), ModelResourcePhase.WaitingToRetry)
                    retryable = true
                }
                is FileOutcome.Settled -> resources.update(toAnalysis(goal), outcome.phase)
            }
        }
        // One retryable goal makes the whole pass Retryable, even when the other goals settled.
        return if (retryable) PrepareOutcome.Retryable else PrepareOutcome.Settled
    }

    private sealed class PrepareOutcome {
        /** Nothing more to do until the next wake signal. */
        data object Settled : PrepareOutcome()
        /** Transient catalog/fetch failure; worth retrying with backoff. */
        data object Retryable : PrepareOutcome()
        /** Nothing to acquire (no work enabled). */
        data object Idle : PrepareOutcome()
    }

    @Suppress("ReturnCount")
    private fun downloadGoal(goal: ModelPackGoal, pack: ModelPack, installed: Set<String>): FileOutcome {
        // Only resources that are not yet installed and have a matching path in the pack are
        // fetched; resources the pack lacks are dropped.
        val needed = ModelPackResources.forGoal(goal)
            .filter { it.relativePath !in installed }
            .mapNotNull { required -> pack.files.firstOrNull { it.path == required.relativePath } }
        val totalBytes = needed.sumOf { it.byteSize }
        val available = availableBytes()
        // Example: 500 bytes needed and 200 free means 200 falls in 0..499, giving
        // InsufficientSpace(500, 200); a free space of -1, meaning unknown, skips the check.
        if (totalBytes > 0 && available in 0..<totalBytes) {
            return FileOutcome.Settled(ModelResourcePhase.InsufficientSpace(totalBytes, available))
        }
        var done = 0L
        for (file in needed) {
            // Re-check at every file boundary: a disabled goal aborts between
            // files rather than finishing the whole component.
            if (toAnalysis(goal) !in enabledGoals()) return FileOutcome.Settled(ModelResourcePhase.Idle)
            // Each file is written to its resolved location under the app's files directory.
            val target = ModelPackFiles.resolve(context.filesDir, file.path)
            // Progress covers the whole goal. Example: after a 100-byte file is done, 50 bytes
            // into a 300-byte file reports Downloading(150, 400).
            val progressBase = done
            when (val result = downloader.download(file, target) { current, _ ->
                resources.update(toAnalysis(goal), ModelResourcePhase.Downloading(progressBase + current, totalBytes))
            }) {
                // Only completed files advance the running total.
                ModelFileResult.Installed -> done += file.byteSize
                ModelFileResult.Corrupt -> return FileOutcome.Settled(ModelResourcePhase.Corrupt)
                is ModelFileResult.Transport ->
                    // A non-retryable delivery failure settles; a retryable one retries.
                    return if (result.retryable) FileOutcome.Retryable
                    else FileOutcome.Settled(ModelResourcePhase.Unavailable)
            }
        }
        return FileOutcome.Installed
    }

    private sealed class FileOutcome {
        data object Installed : FileOutcome()
        /** Transient download failure; worth retrying with backoff. */
        data object Retryable : FileOutcome()
        /** Final settle (Idle / Corrupt / Unavailable / InsufficientSpace). */
        data class Settled(val phase: ModelResourcePhase) : FileOutcome()
    }

    /**
     * Checks each listed path under filesDir with ModelPackFiles.isInstalled and keeps the ones
     * present.
     */
    private fun installedPaths(): Set<String> =
        listOf(
            "sface0204/sface0204.tflite",
            "cnclip_image_v1/cnclip_image_v1.tflite",
            "cnclip_text_zh_v1/cnclip_text_zh_v1.tflite",
        ).filter { ModelPackFiles.isInstalled(context.filesDir, it) }.toSet()

    /**
     * Returns -1 when StatFs throws, which downloadGoal treats as unknown space.
     */
    private fun availableBytes(): Long = runCatching {
        StatFs(context.filesDir.absolutePath).availableBytes
    }.getOrDefault(-1L)

    /**
     * Builds the set from the current preferences snapshot; it is empty when both flags are off.
     */
    private fun enabledGoals(): Set<LibraryAnalysisGoal> {
        val snapshot = preferences.snapshot.value
        return buildSet {
            if (snapshot.peopleEnabled) add(LibraryAnalysisGoal.People)
            if (snapshot.photoAnalysisEnabled) add(LibraryAnalysisGoal.Photos)
        }
    }

    /**
     * The order of this list is the order in which downloadPending processes goals.
     */
    private fun currentOrder(): List<ModelPackGoal> {
        val snapshot = preferences.snapshot.value
        return ModelDownloadOrder.automatic(
            snapshot.primaryGoal.toPackGoal(),
            snapshot.peopleEnabled,
            snapshot.photoAnalysisEnabled,
        )
    }

    /**
     * A null primary goal maps to null, and ModelDownloadOrder.automatic receives that null as is.
     */
    private fun LibraryAnalysisGoal?.toPackGoal(): ModelPackGoal? = when (this) {
        LibraryAnalysisGoal.People -> ModelPackGoal.People
        LibraryAnalysisGoal.Photos -> ModelPackGoal.Photos
        null -> null
    }

    /**
     * Inverse of toPackGoal, used for every status update key.
     */
    private fun toAnalysis(goal: ModelPackGoal): LibraryAnalysisGoal = when (goal) {
        ModelPackGoal.People -> LibraryAnalysisGoal.People
        ModelPackGoal.Photos -> LibraryAnalysisGoal.Photos
    }

    private companion object {
        const val TAG = "ModelPackAcquisition"
        const val INITIAL_RETRY_MS = 2_000L
        const val MAX_RETRY_MS = 30_000L
    }
}
