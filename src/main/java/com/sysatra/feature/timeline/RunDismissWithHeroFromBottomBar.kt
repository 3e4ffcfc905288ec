/*
 * Delegates to the passed dismissWithHero lambda and suspends until it finishes.
 */
package com.sysatra.feature.timeline

private suspend fun runDismissWithHeroFromBottomBar(dismissWithHero: suspend () -> Unit) = dismissWithHero()
