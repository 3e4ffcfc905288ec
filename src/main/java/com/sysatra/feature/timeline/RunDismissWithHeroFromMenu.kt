/*
 * Invokes the supplied dismissWithHero lambda and suspends until it returns.
 */
package com.sysatra.feature.timeline

private suspend fun runDismissWithHeroFromMenu(dismissWithHero: suspend () -> Unit) = dismissWithHero()
