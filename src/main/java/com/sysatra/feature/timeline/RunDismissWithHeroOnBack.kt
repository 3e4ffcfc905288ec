package com.sysatra.feature.timeline

// Delegates to dismissWithHero.
private suspend fun runDismissWithHeroOnBack(dismissWithHero: suspend () -> Unit) = dismissWithHero()
