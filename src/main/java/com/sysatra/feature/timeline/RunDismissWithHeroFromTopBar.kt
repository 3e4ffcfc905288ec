/*
 * Runs the given dismissWithHero lambda and suspends until it completes.
 */
package com.sysatra.feature.timeline

private suspend fun runDismissWithHeroFromTopBar(dismissWithHero: suspend () -> Unit) = dismissWithHero()
