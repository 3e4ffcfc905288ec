/*
 * Calls the given dismissWithHero lambda, suspending the caller until it completes.
 */
package com.sysatra.feature.timeline

private suspend fun runDismissWithHeroFromActions(dismissWithHero: suspend () -> Unit) = dismissWithHero()
