/*
 * Holds the state of a photo info screen: load reads metadata, settles a capture date, picks a
 * place name, lists people and checks for a saved recognition, then publishes all of it as one
 * PhotoInfoUiState. The other actions (naming a person, refreshing recognition or location,
 * rescanning faces) rely on the photo that load stored and update only their own fields of that
 * state. Most loader and database failures are caught with runCatching and become null. Any action
 * called before load returns without effect.
 */
package com.sysatra.feature.timeline

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonClusterNaming
import com.sysatra.feature.common.CaptureDateResolver
import com.sysatra.feature.common.MediaStoreAlbumExporter
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PhotoInfoViewModel @Inject constructor(
    private val metadataLoader: PhotoAssetMetadataLoader,
    private val geocodingResolver: PhotoGeocodingResolver,
    private val peopleResolver: PhotoPeopleResolver,
    private val personNaming: PersonClusterNaming,
    private val faceRescanGateway: FaceRescanGateway,
    private val mediaStoreAlbumExporter: MediaStoreAlbumExporter,
    database: SysaTraDatabase,
) : ViewModel() {
    private val assetDao = database.localAssetDao()
    private val placeRecognitionDao = database.placeRecognitionDao()
    private val sessionAssetPlaceDao = database.sessionAssetPlaceDao()
    private val userPlaceDao = database.userPlaceDao()

    /**
     * Set by load and refreshLocation; every other action returns early while it is null.
     */
    private var loadedPhoto: TimelinePhoto? = null
    private val _uiState = MutableStateFlow(PhotoInfoUiState())
    val uiState: StateFlow<PhotoInfoUiState> = _uiState.asStateFlow()

    fun openNaming(person: PhotoPersonItem) {
        _uiState.update { it.copy(namingPerson = person, namingNotice = null) }
    }

    fun dismissNaming() {
        _uiState.update { it.copy(namingPerson = null, namingNotice = null) }
    }

    fun savePersonName(displayName: String) {
        // Both guards must pass; with no naming dialog open or no photo loaded, nothing is saved.
        val person = _uiState.value.namingPerson ?: return
        val photo = loadedPhoto ?: return
        viewModelScope.launch {
            val saved = personNaming.bind(person.clusterId, displayName)
            // On a failed bind the dialog stays open with the SaveFailed notice, so the user can
            // retry; the people list is left unchanged.
            if (!saved) {
                _uiState.update {
                    it.copy(
                        namingNotice = PhotoInfoNamingNotice.SaveFailed,
                    )
                }
                return@launch
            }
            // People are reloaded only after a successful bind, so the new name shows in the list.
            val people = peopleResolver.peopleInPhoto(photo.id)
            _uiState.update {
                it.copy(
                    namingPerson = null,
                    namingNotice = null,
                    people = people,
                )
            }
        }
    }

    fun load(photo: TimelinePhoto) {
        loadedPhoto = photo
        viewModelScope.launch {
            // Replaces the whole state, which drops anything left from an earlier photo, such as
            // an open naming dialog or rescan flags.
            _uiState.value = PhotoInfoUiState(isLoading = true)
            val metadata = runCatching { metadataLoader.loadDetails(photo.uri) }.getOrNull()
            // The resolver's result is used if positive, else the stored date if positive, else
            // null. Example: resolver gives 0 and stored date is 1000, so the result is 1000; if
            // both are 0 the result is null.
            val resolvedDateTakenMillis = CaptureDateResolver
                .preferExifIfDiverged(
                    mediaStoreDateTakenMillis = photo.dateTakenMillis,
                    exifDateTakenMillis = metadata?.dateTakenMillis,
                )
                .takeIf { it > 0L }
                ?: photo.dateTakenMillis.takeIf { it > 0L }
            // Persist the resolved capture date when it differs from the stored one.
            if (resolvedDateTakenMillis != null && resolvedDateTakenMillis != photo.dateTakenMillis) {
                // The two writes are wrapped separately, so a failure in one neither skips the
                // other nor stops the load.
                runCatching { assetDao.updateDateTakenMillis(photo.id, resolvedDateTakenMillis) }
                runCatching { mediaStoreAlbumExporter.updateDateTakenMillis(photo.id, resolvedDateTakenMillis, photo.isVideo) }
            }
            // Read after the date write; a failed read counts as no stored place name.
            val dbPlaceName = runCatching { assetDao.getById(photo.id)?.placeName }.getOrNull()
            val geocodedPlaceName = if (photo.latitude != null && photo.longitude != null) {
                runCatching { geocodingResolver.resolvePlaceName(photo.latitude, photo.longitude) }.getOrNull()
            } else {
                null
            }
            // A confirmed user place wins over both the stored and the geocoded name.
            val place = confirmedPlaceName(photo.id)
                ?: PhotoPlaceDisplayName.preferMoreSpecific(dbPlaceName, geocodedPlaceName)
            val people = peopleResolver.peopleInPhoto(photo.id)
            // True only when a stored row exists and its payload is not blank.
            val hasStoredPlaceRecognition =
                placeRecognitionDao.get(photo.id)?.payloadJson?.isNotBlank() == true
            // loadFailed depends only on metadata; date, place and people are still filled when it
            // is true.
            _uiState.value = PhotoInfoUiState(
                isLoading = false,
                details = metadata,
                takenAtMillis = resolvedDateTakenMillis,
                placeName = place,
                people = people,
                loadFailed = metadata == null,
                hasSavedRecognition = hasStoredPlaceRecognition,
            )
        }
    }

    fun refreshSavedRecognition() {
        val photo = loadedPhoto ?: return
        viewModelScope.launch {
            val hasStoredPlaceRecognition =
                placeRecognitionDao.get(photo.id)?.payloadJson?.isNotBlank() == true
            _uiState.update { it.copy(hasSavedRecognition = hasStoredPlaceRecognition) }
        }
    }

    fun refreshLocation(latitude: Double?, longitude: Double?) {
        val photo = loadedPhoto ?: return
        // Keeps the new coordinates for later actions; the coroutine below uses the earlier copy
        // only for its id.
        loadedPhoto = photo.copy(latitude = latitude, longitude = longitude)
        viewModelScope.launch {
            // Unlike load, there is no fallback to the stored place name, so with no confirmed
            // place and no coordinates placeName becomes null.
            val place = confirmedPlaceName(photo.id) ?: run {
                if (latitude != null && longitude != null) {
                    runCatching { geocodingResolver.resolvePlaceName(latitude, longitude) }.getOrNull()
                } else {
                    null
                }
            }
            _uiState.update { it.copy(placeName = place) }
        }
    }

    fun rescanFaces() {
        val photo = loadedPhoto ?: return
        // Skips videos, remote share previews and a rescan already marked as running.
        if (photo.isVideo || photo.isRemoteSharePreview || _uiState.value.isRescanning) return
        viewModelScope.launch {
            _uiState.update { it.copy(isRescanning = true, rescanFailed = false) }
            val result = runCatching { faceRescanGateway.rescanPhoto(photo.id, photo.uri) }.getOrNull()
            // A null result covers both a thrown exception and a gateway that returns null.
            if (result == null) {
                _uiState.update {
                    it.copy(
                        isRescanning = false,
                        rescanFailed = true,
                    )
                }
                return@launch
            }
            val people = peopleResolver.peopleInPhoto(photo.id)
            _uiState.update {
                it.copy(
                    isRescanning = false,
                    rescanFailed = false,
                    people = people,
                )
            }
        }
    }

    /**
     * Loads every session place and every user place, indexes user places by id, and lets
     * ConfirmedUserPlaceName choose; any exception gives null, so callers fall back to other
     * names.
     */
    private suspend fun confirmedPlaceName(mediaId: Long): String? =
        runCatching {
            val sessionPlaces = sessionAssetPlaceDao.getAll()
            val userPlaces = userPlaceDao.getAll().associateBy { it.id }
            ConfirmedUserPlaceName.displayName(mediaId, sessionPlaces, userPlaces)
        }.getOrNull()
}
