package com.sysatra.feature.socialpublish.ui

/** Snapshots the weather-gate inputs of the view model. */
internal suspend fun SocialDraftEntryViewModel.captureWeatherGateSnapshot(): SocialDraftEntryViewModel.WeatherGateSnapshot =
    weatherGateSnapshot()
