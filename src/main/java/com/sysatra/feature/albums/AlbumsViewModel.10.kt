package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.feature.common.BillingEntitlementCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlbumsViewModel(
    private val database: SysaTraDatabase,
    private val entitlementCache: BillingEntitlementCache
) : ViewModel() {

    private val _uiState = MutableStateFlow(AlbumsUiState())

    fun prepareEventCreateSheet() {
        viewModelScope.launch {
            entitlementCache.refresh(force = false)
            publishSharedAlbumCreateHints()
            refreshMeConfigured()
        }
    }

    fun preparePersonShareCreateSheet() {
        viewModelScope.launch {
            // Runs to completion before the hints are published.
            entitlementCache.refresh(force = false)
            publishSharedAlbumCreateHints()
            val people = database.personClusterDao().getVisible()
            // If several rows share a clusterId, associateBy keeps the last one.
            val coverByCluster = database.photoFaceDao().coverFaceByCluster().associateBy { it.clusterId }
            // People without a cover face are dropped, and distinct() queries a media id shared by
            // several people only once.
            val coverMediaIds = people.mapNotNull { coverByCluster[it.clusterId]?.mediaId }.distinct()
            // Cover media id -> URI of the local asset showing it
            val gridByMediaId = database.localAssetDao().getGridProjectionByMediaIdsSafe(coverMediaIds).associate { it.mediaId to it.uri }
            val namedPeople = PersonShareNamedPeopleAssembler.assemble(people, coverByCluster, gridByMediaId)
            // update() copies the current state, so fields other than namedPeople are kept.
            _uiState.update { it.copy(namedPeople = namedPeople) }
        }
    }

}
