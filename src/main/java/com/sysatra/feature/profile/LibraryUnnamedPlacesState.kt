/*
 * Models the loading of unnamed library places as idle, loading, ready with a list, or failed.
 */
package com.sysatra.feature.profile

internal sealed interface LibraryUnnamedPlacesState {
    data object Idle : LibraryUnnamedPlacesState
    data object Loading : LibraryUnnamedPlacesState
    data class Ready(val places: List<LibraryUnnamedPlace>) : LibraryUnnamedPlacesState
    data object Failed : LibraryUnnamedPlacesState
}
