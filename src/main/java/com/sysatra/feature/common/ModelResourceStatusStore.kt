/*
 * Holds the current model phase for each of the People and Photos goals as an observable state
 * flow, both starting at Idle. Writers call update, and readers either collect the people or
 * photos flow or read a value once through current.
 */
package com.sysatra.feature.common

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class ModelResourceStatusStore @Inject constructor() {
    private val _people = MutableStateFlow<ModelResourcePhase>(ModelResourcePhase.Idle)
    private val _photos = MutableStateFlow<ModelResourcePhase>(ModelResourcePhase.Idle)

    val people: StateFlow<ModelResourcePhase> = _people.asStateFlow()
    val photos: StateFlow<ModelResourcePhase> = _photos.asStateFlow()

    /**
     * Each call replaces that goal's value. StateFlow skips a value equal to the current one, so
     * collectors see no repeats.
     */
    fun update(goal: LibraryAnalysisGoal, phase: ModelResourcePhase) {
        when (goal) {
            LibraryAnalysisGoal.People -> _people.value = phase
            LibraryAnalysisGoal.Photos -> _photos.value = phase
        }
    }

    fun current(goal: LibraryAnalysisGoal): ModelResourcePhase =
        when (goal) {
            LibraryAnalysisGoal.People -> _people.value
            LibraryAnalysisGoal.Photos -> _photos.value
        }
}
