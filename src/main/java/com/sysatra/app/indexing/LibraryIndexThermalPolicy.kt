/*
 * Reads the device thermal status and power-save mode on every call and turns them into indexing
 * decisions through LibraryIndexThermalGate, LibraryIndexClipPolicy and ChineseOcrScheduling.
 * Nothing is cached, so each property read queries PowerManager again; LibraryIndexService polls
 * these values between photos and chunks. Status values follow Android's PowerManager scale (0
 * none up to 4 critical and above). Below Android Q, or without a PowerManager, the status reads
 * as 0, which leaves every thermal gate open.
 */
package com.sysatra.app.indexing

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.sysatra.feature.common.TimelineAttentionGate
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LibraryIndexThermalPolicy @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Pause content indexing when the device is critically hot. */
    val shouldPauseIndexing: Boolean
        get() = LibraryIndexThermalGate.shouldPauseContentIndexing(readThermalStatus())

    val shouldPausePlaceMetadata: Boolean
        get() = LibraryIndexThermalGate.shouldPausePlaceMetadata(readThermalStatus())

    /**
     * Face post-processing parks at severe heat (3) or higher, or in power-save mode.
     */
    val shouldParkFacePostProcess: Boolean
        get() = LibraryIndexThermalGate.shouldDeferHeavyWork(readThermalStatus()) || isLowPowerMode()

    /**
     * The OCR mode depends on whether photos are being watched, whether the app is in the
     * foreground and whether the device is at severe heat.
     */
    internal fun libraryOcrMode(): LibraryOcrMode = ChineseOcrScheduling.mode(
        TimelineAttentionGate.isWatchingPhotos,
        isAppInForeground(),
        LibraryIndexThermalGate.shouldDeferHeavyWork(readThermalStatus()),
    )

    fun shouldSkipIndexEmbedding(modelLoaded: Boolean): Boolean =
        LibraryIndexClipPolicy.shouldSkipIndexEmbedding(
            isLowPowerMode = isLowPowerMode(),
            thermalStatus = readThermalStatus(),
            modelLoaded = modelLoaded,
        )

    val shouldSkipUtilityAesthetics: Boolean
        get() = isLowPowerMode() ||
            LibraryIndexThermalGate.shouldDeferHeavyWork(readThermalStatus())

    /**
     * Base pause between photos. Longer with heat and in low-power mode, shorter for Turbo;
     * none at critical heat and above.
     */
    fun perPhotoCooldownMs(isTurbo: Boolean): Long {
        // Power-save mode overrides both heat and Turbo with a flat 250 ms.
        if (isLowPowerMode()) return 250L
        // Example: moderate heat (2) gives 120 ms in Turbo and 250 ms otherwise, and severe heat
        // (3) gives 250 or 400 ms. Critical heat (4) and above give 0, because shouldPauseIndexing
        // already pauses the run at that level.
        return when (readThermalStatus()) {
            0 -> if (isTurbo) 30L else 60L
            1, 2 ->
                if (isTurbo) 120L else 250L
            3 -> if (isTurbo) 250L else 400L
            else -> 0L
        }
    }

    /** Non-Turbo per-photo cooldown, reused between cluster batches. */
    fun clusterBatchCooldownMs(): Long = perPhotoCooldownMs(isTurbo = false)

    private fun readThermalStatus(): Int {
        // Before Android Q there is no thermal status API, so status 0 (none) is reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return 0
        return powerManager.currentThermalStatus
    }

    private fun isLowPowerMode(): Boolean {
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return false
        return powerManager.isPowerSaveMode
    }

    /**
     * Foreground means the process lifecycle is at least STARTED, that is, one of the app's
     * activities is started.
     */
    private fun isAppInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}
