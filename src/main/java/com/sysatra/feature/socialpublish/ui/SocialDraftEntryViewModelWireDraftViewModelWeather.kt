/*
 * Returns a suspend lambda that takes a fresh weather gate snapshot each time it is called.
 */
package com.sysatra.feature.socialpublish.ui

private fun wireDraftViewModelWeather(model: SocialDraftEntryViewModel): suspend () -> SocialDraftEntryViewModel.WeatherGateSnapshot =
    { model.weatherGateSnapshot() }
