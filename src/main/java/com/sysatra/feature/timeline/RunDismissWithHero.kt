/*
 * Forwards to the passed dismissWithHero lambda and suspends until it returns.
 */
package com.sysatra.feature.timeline

private suspend fun runDismissWithHero(dismissWithHero: suspend () -> Unit) = dismissWithHero()
