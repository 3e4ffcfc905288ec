/*
 * Keeps the list of hidden people clusters for the screen, taken from PeopleRepository. The list
 * is loaded once on creation and again on each refresh or unhide. Each load runs in viewModelScope
 * and replaces the whole list in a state flow that the UI observes.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysatra.feature.people.PeopleRepository
import com.sysatra.feature.people.PersonClusterItem

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class HiddenPeopleViewModel @Inject constructor(
    private val peopleRepository: PeopleRepository,
) : ViewModel() {

    /**
     * Starts empty until the first load finishes.
     */
    private val _hiddenPeople = MutableStateFlow<List<PersonClusterItem>>(emptyList())
    val hiddenPeople: StateFlow<List<PersonClusterItem>> = _hiddenPeople.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _hiddenPeople.value = peopleRepository.getHiddenPeople()
        }
    }

    fun unhide(clusterId: String) {
        viewModelScope.launch {
            peopleRepository.unhideCluster(clusterId)
            // Runs in the same coroutine after unhideCluster returns, so the reload sees the
            // change.
            _hiddenPeople.value = peopleRepository.getHiddenPeople()
        }
    }
}
