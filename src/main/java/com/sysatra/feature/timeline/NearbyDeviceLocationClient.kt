/*
 * Produces a latitude/longitude anchor for nearby search from Android's LocationManager and
 * reports failures as a Result holding a NearbyLocationException instead of throwing.
 * requestCoordinate first looks across the enabled providers for a last-known fix no older than
 * ten minutes. When none qualifies, it falls back to requestFreshCoordinate, which asks the first
 * enabled provider for a new fix under a fifteen-second timeout. Both entry points check
 * permission first, and the private helpers that call LocationManager rely on that check having
 * passed.
 */
package com.sysatra.feature.timeline

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.function.Consumer
import javax.inject.Inject
import kotlin.coroutines.resume

/**
 * The device's current position for nearby search. Fails with [NearbyLocationException.Denied]
 * without a location permission, [NearbyLocationException.Unavailable] when no provider gives a
 * fix and [NearbyLocationException.TimedOut] when a fresh fix takes too long.
 */
class NearbyDeviceLocationClient @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Either fine or coarse permission is enough, so a coarse-only grant returns true.
     */
    fun isLocationAuthorized(): Boolean =
        LOCATION_PERMISSIONS.any { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

    /** A recent last-known fix when one exists, otherwise a fresh one. */
    suspend fun requestCoordinate(): Result<TimelineSearchNearbyHandoff.Anchor> {
        if (!isLocationAuthorized()) return Result.failure(NearbyLocationException.Denied)
        // A cached fix short-circuits the fresh request, so this call can return without waiting
        // on any provider.
        lastKnown()?.let { return Result.success(it.toAnchor()) }
        return requestFreshCoordinate()
    }

    /** Always asks a provider for a new fix. */
    suspend fun requestFreshCoordinate(): Result<TimelineSearchNearbyHandoff.Anchor> {
        if (!isLocationAuthorized()) return Result.failure(NearbyLocationException.Denied)
        val manager = locationManager() ?: return Result.failure(NearbyLocationException.Unavailable)
        val provider = enabledProviders(manager).firstOrNull()
            ?: return Result.failure(NearbyLocationException.Unavailable)
        // The fix is wrapped in Result.success so that a null from the timeout (TimedOut) stays
        // distinct from a provider that answered with no fix, which becomes Unavailable next.
        val outcome = withTimeoutOrNull(FRESH_FIX_TIMEOUT_MS) { Result.success(currentLocation(manager, provider)) }
            ?: return Result.failure(NearbyLocationException.TimedOut)
        val location = outcome.getOrNull() ?: return Result.failure(NearbyLocationException.Unavailable)
        return Result.success(location.toAnchor())
    }

    @SuppressLint("MissingPermission")
    private suspend fun lastKnown(): Location? = withContext(Dispatchers.IO) {
        val manager = locationManager() ?: return@withContext null
        val now = System.currentTimeMillis()
        // Example: a GPS fix 12 minutes old is dropped and a network fix 3 minutes old is kept,
        // and among the survivors the newest time wins; a provider whose call throws contributes
        // nothing.
        enabledProviders(manager)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .filter { now - it.time <= LAST_KNOWN_MAX_AGE_MS }
            .maxByOrNull { it.time }
    }

    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(manager: LocationManager, provider: String): Location? {
        // getCurrentLocation exists only from API 30 (R), so older devices get this provider's
        // last-known fix under the same ten-minute limit, or null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val now = System.currentTimeMillis()
            return runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
                ?.takeIf { now - it.time <= LAST_KNOWN_MAX_AGE_MS }
        }
        return suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            // The timeout in requestFreshCoordinate cancels this coroutine, which in turn cancels
            // the platform request through the signal.
            continuation.invokeOnCancellation { signal.cancel() }
            val started = runCatching {
                manager.getCurrentLocation(
                    provider,
                    signal,
                    ContextCompat.getMainExecutor(context),
                    Consumer<Location?> { location -> if (continuation.isActive) continuation.resume(location) },
                )
            }
            // If the request cannot even be started because the call throws, resuming with null
            // ends the wait at once instead of sitting until the timeout.
            if (started.isFailure && continuation.isActive) continuation.resume(null)
        }
    }

    private fun locationManager(): LocationManager? =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * Keeps the PROVIDERS order, so GPS is chosen first when enabled; a provider whose enabled
     * check throws counts as disabled.
     */
    private fun enabledProviders(manager: LocationManager): List<String> =
        PROVIDERS.filter { provider -> runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false) }

    /**
     * A fix without an accuracy value reports 0.0 meters.
     */
    private fun Location.toAnchor() = TimelineSearchNearbyHandoff.Anchor(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = if (hasAccuracy()) accuracy.toDouble() else 0.0,
    )

    private companion object {
        val LOCATION_PERMISSIONS = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        val PROVIDERS = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )
        // 10 * 60 * 1000 = 600,000 ms, that is ten minutes.
        const val LAST_KNOWN_MAX_AGE_MS = 10 * 60 * 1000L
        const val FRESH_FIX_TIMEOUT_MS = 15_000L
    }
}
