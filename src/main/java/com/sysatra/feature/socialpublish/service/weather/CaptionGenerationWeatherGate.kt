/*
 * Lets caption generation wait briefly for weather to finish loading. Callers pass an initial
 * context and a provider that re-reads it, and the gate calls the provider every 100 ms until the
 * load state leaves LOADING or the time runs out. Context types implement the nested interface so
 * the gate can read the three flags.
 */
package com.sysatra.feature.socialpublish.service.weather

import com.sysatra.feature.socialpublish.domain.CaptionWeatherLoadState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

object CaptionGenerationWeatherGate {
    private val pollIntervalMillis = TimeUnit.MILLISECONDS.toMillis(100L)

    /**
     * Polls [provider] while weather is still loading, until it resolves or [timeoutMillis] passes;
     * after the timeout the provider's latest result is returned as is.
     */
    suspend fun <T> awaitResolvedContext(
        initial: T,
        provider: suspend () -> T,
        timeoutMillis: Long = TimeUnit.SECONDS.toMillis(8L),
    ): T
        where T : WeatherGateContext {
        // When weather is unused, ineligible or already settled, there is no wait, but the
        // provider is still called once, so the caller gets a fresh value rather than initial.
        if (!initial.useWeatherInCopy || !initial.weatherContextEligible || initial.weatherLoadState != CaptionWeatherLoadState.LOADING) {
            return provider()
        }
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            if (System.currentTimeMillis() >= deadline) {
                return provider()
            }
            val resolved = provider()
            if (resolved.weatherLoadState != CaptionWeatherLoadState.LOADING) {
                return resolved
            }
            delay(pollIntervalMillis)
        }
    }

    interface WeatherGateContext {
        val useWeatherInCopy: Boolean
        val weatherContextEligible: Boolean
        val weatherLoadState: CaptionWeatherLoadState
    }
}
