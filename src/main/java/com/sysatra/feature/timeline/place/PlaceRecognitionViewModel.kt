/*
 * Manages one photo's place recognition, the candidate places it produces, and writing a chosen
 * coordinate into the file. load reads the stored row, decodes the saved result and hints into a
 * fresh UI state, then loads candidates for a recognized result. recognize encodes the photo, gets
 * a result from the client, upserts it with the hints and reloads candidates. writeSelected and
 * undoWrite build a PendingConsent and send it through applyFile. applyFile either records the
 * write, or emits a consent IntentSender and parks the action in pendingConsent until
 * onWriteConsent passes on the user's answer. load must run first, because most actions return
 * early while photo is null.
 */
package com.sysatra.feature.timeline.place

import android.content.IntentSender
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.PlaceRecognitionEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.service.PlaceRecognitionClient
import com.sysatra.feature.socialpublish.service.PlaceRecognitionHttpException
import com.sysatra.feature.socialpublish.service.PlaceRecognitionRequestBody
import com.sysatra.feature.socialpublish.service.PlaceRecognitionResult
import com.sysatra.feature.timeline.TimelinePhoto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Recognizes where a photo was taken, lists candidate places for it and writes the chosen place's
 * coordinates into the file. The recognition, the user's hints, the dismissed candidates and the
 * last write are kept per photo in the place-recognition table.
 */
@HiltViewModel
class PlaceRecognitionViewModel @Inject constructor(
    private val database: SysaTraDatabase,
    private val imageLoader: PlaceRecognitionImageLoader,
    private val client: PlaceRecognitionClient,
    private val tokenStore: AuthTokenStore,
    private val repository: SysaTraRepository,
    private val candidateFinder: PlaceRecognitionCandidateFinder,
    private val mediaWriter: PlaceRecognitionMediaWriter,
) : ViewModel() {
    /**
     * Single state holder the screen observes; load replaces it wholesale and every other method
     * changes it through update.
     */
    internal val _uiState = MutableStateFlow(PlaceRecognitionUiState())
    val uiState: StateFlow<PlaceRecognitionUiState> = _uiState.asStateFlow()

    /**
     * With no replay, a consent request emitted while nothing collects is dropped; the one-slot
     * buffer only keeps emit from suspending on a slow collector.
     */
    private val _writeConsent = MutableSharedFlow<IntentSender>(extraBufferCapacity = 1)

    /** Consent screens the system needs before the file can be written. */
    val writeConsent: SharedFlow<IntentSender> = _writeConsent.asSharedFlow()

    private val dao = database.placeRecognitionDao()
    /**
     * ignoreUnknownKeys lets stored payloads with extra fields still decode into
     * PlaceRecognitionResult.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Set by load and replaced by recordWrite with the new coordinates, so later writes and undos
     * start from what the file now holds.
     */
    private var photo: TimelinePhoto? = null
    /**
     * Set by applyFile when the system asks for consent, and taken and cleared by onWriteConsent.
     */
    private var pendingConsent: PendingConsent? = null

    // Coordinates a consent-gated Apply will record once the file write goes through.
    private var stagedWrite: Pair<Double, Double>? = null

    init {
        // The client calls this to get a fresh token: the session is restored first, then the
        // stored access token is read, with orEmpty when none is stored.
        client.tokenRefresher = {
            repository.restoreSession()
            tokenStore.getAccessToken().orEmpty()
        }
    }

    /**
     * The whole UI state is rebuilt, so candidates, selection, credits and notices from an earlier
     * photo do not carry over.
     */
    fun load(photo: TimelinePhoto) {
        this.photo = photo
        viewModelScope.launch {
            // Only checks that a non-blank token is stored, not that the server still accepts it.
            val signedIn = !tokenStore.getAccessToken().isNullOrBlank()
            // A failing read is treated like a missing row, so the screen still opens with empty
            // hints.
            val stored = runCatching { dao.get(photo.id) }.getOrNull()
            val result = stored?.payloadJson?.let(::decode)
            // geocoded is null, so the hints come only from what the user saved with an earlier
            // recognition.
            val hints = PlaceRecognitionHintForm.resolve(
                saved = stored?.let { PlaceRecognitionHintForm.Saved(it.userCountry, it.userProvince, it.userCity, it.userNote) },
                geocoded = null,
            )
            _uiState.value = PlaceRecognitionUiState(
                phase = PlaceRecognitionUiState.Phase.Ready,
                country = hints.country,
                province = hints.province,
                city = hints.city,
                note = hints.note,
                result = result,
                canRecognize = signedIn && !photo.isRemoteSharePreview,
                signedIn = signedIn,
                status = if (signedIn) null else PlaceRecognitionFailure.NotSignedIn,
                photoLatitude = photo.latitude,
                photoLongitude = photo.longitude,
                isVideo = photo.isVideo,
                writtenLatitude = stored?.writtenLatitude,
                writtenLongitude = stored?.writtenLongitude,
                previousLatitude = stored?.previousLatitude,
                previousLongitude = stored?.previousLongitude,
            )
            // The persisted dismissed keys are passed along so places the user dismissed stay
            // hidden after reopening.
            if (result != null && result.recognized) loadCandidates(result, stored?.dismissedCandidateKeys)
        }
    }

    fun updateCountry(value: String) = _uiState.update { it.copy(country = value) }

    fun updateProvince(value: String) = _uiState.update { it.copy(province = value) }

    fun updateCity(value: String) = _uiState.update { it.copy(city = value) }

    /**
     * Each edit is cut through PlaceRecognitionNote.limited, so the stored text never exceeds what
     * that helper allows.
     */
    fun updateNote(value: String) = _uiState.update { it.copy(note = PlaceRecognitionNote.limited(value)) }

    fun recognize() {
        val photo = photo ?: return
        // A second tap while a request is running is ignored.
        if (_uiState.value.phase == PlaceRecognitionUiState.Phase.Recognizing) return
        // Read before the coroutine starts. With no result shown, lookup by hash runs first, and
        // only a null from it falls through to recognize with retry false. With a result shown,
        // lookup is skipped and recognize is sent with retry true.
        val hadResult = _uiState.value.result != null
        // Clearing status removes the message from an earlier failure while the new request runs.
        _uiState.update { it.copy(phase = PlaceRecognitionUiState.Phase.Recognizing, status = null) }
        viewModelScope.launch {
            try {
                val token = tokenStore.getAccessToken()
                if (token.isNullOrBlank()) {
                    finishRecognition(status = PlaceRecognitionFailure.NotSignedIn)
                    return@launch
                }
                // A null means the original image could not be read, which is reported as
                // OriginalUnavailable.
                val encoded = imageLoader.encode(photo)
                if (encoded == null) {
                    finishRecognition(status = PlaceRecognitionFailure.OriginalUnavailable)
                    return@launch
                }
                // Hints are read after the encode suspension, so edits made while encoding are
                // still sent and stored.
                val state = _uiState.value
                // A stored result for the same image is reused unless the user asks again.
                val result = (if (hadResult) null else client.lookup(encoded.imageSha256, token))
                    ?: client.recognize(
                        PlaceRecognitionRequestBody(
                            imageSha256 = encoded.imageSha256,
                            base64Jpeg = encoded.base64Jpeg,
                            country = state.country.trim(),
                            province = state.province.trim(),
                            city = state.city.trim(),
                            note = PlaceRecognitionNote.submitted(state.note),
                            retry = hadResult,
                        ),
                        token,
                    )
                // The row is read again so an existing one keeps its dismissed keys and written or
                // previous coordinates; copy only overwrites the recognition fields and hints. The
                // empty payload and zero time of a new row are always overwritten by that copy.
                val previous = runCatching { dao.get(photo.id) }.getOrNull()
                // A failing upsert is not caught here; it lands in the general catch below and
                // reports Failed even though a result arrived.
                dao.upsert(
                    (previous ?: PlaceRecognitionEntity(
                        mediaId = photo.id,
                        imageSha256 = encoded.imageSha256,
                        recognized = result.recognized,
                        payloadJson = "",
                        updatedAtMillis = 0L,
                    )).copy(
                        imageSha256 = encoded.imageSha256,
                        recognized = result.recognized,
                        payloadJson = json.encodeToString(PlaceRecognitionResult.serializer(), result),
                        updatedAtMillis = System.currentTimeMillis(),
                        userCountry = state.country.trim(),
                        userProvince = state.province.trim(),
                        userCity = state.city.trim(),
                        userNote = PlaceRecognitionNote.submitted(state.note),
                    ),
                )
                // Candidates and selection are cleared before the new list loads, so places from
                // the earlier result are not shown against the new one.
                _uiState.update {
                    it.copy(
                        phase = PlaceRecognitionUiState.Phase.Ready,
                        result = result,
                        creditsRemaining = result.creditsRemaining,
                        candidates = emptyList(),
                        selectedCandidateId = null,
                    )
                }
                // Dismissals come from the row as it was before this upsert, which copy left
                // unchanged.
                if (result.recognized) loadCandidates(result, previous?.dismissedCandidateKeys)
            } catch (error: CancellationException) {
                // Rethrown so cancellation of viewModelScope is not shown as a failed recognition.
                throw error
            } catch (error: PlaceRecognitionHttpException) {
                // Server errors are mapped from the status code and body into a specific failure.
                finishRecognition(status = PlaceRecognitionFailures.fromHttp(error.statusCode, error.body))
            } catch (_: Exception) {
                finishRecognition(status = PlaceRecognitionFailure.Failed)
            }
        }
    }

    fun selectCandidate(identifier: String) {
        _uiState.update { it.copy(selectedCandidateId = identifier) }
    }

    /**
     * The candidate is removed from the screen at once, and the dismissal is persisted afterwards.
     */
    fun dismissCandidate(identifier: String) {
        val photo = photo ?: return
        // An id not in the current list is ignored.
        val candidate = _uiState.value.candidates.firstOrNull { it.id == identifier } ?: return
        _uiState.update { state ->
            state.copy(
                candidates = state.candidates.filterNot { it.id == identifier },
                selectedCandidateId = state.selectedCandidateId.takeIf { it != identifier },
            )
        }
        viewModelScope.launch {
            // Without a stored row the dismissal lives only in UI state and is gone after the next
            // load.
            val stored = runCatching { dao.get(photo.id) }.getOrNull() ?: return@launch
            dao.upsert(
                stored.copy(
                    dismissedCandidateKeys = PlaceRecognitionDismissals.remember(stored.dismissedCandidateKeys, candidate),
                ),
            )
        }
    }

    /** Writes the selected candidate's coordinates into the photo. */
    fun writeSelected() {
        val state = _uiState.value
        // Nothing happens unless the selected id matches a candidate still in the list.
        val candidate = state.candidates.firstOrNull { it.id == state.selectedCandidateId } ?: return
        // Videos are never written, and a second write waits for the running one to finish.
        if (state.writing || state.isVideo) return
        _uiState.update { it.copy(writing = true, writeNotice = null) }
        val pending = PendingConsent.Apply(candidate.latitude, candidate.longitude)
        // Staged here so recordWrite can store these as the written coordinates, even when the
        // write completes only after consent.
        stagedWrite = candidate.latitude to candidate.longitude
        viewModelScope.launch { applyFile(pending) }
    }

    /**
     * pendingConsent is cleared before launching, so a repeated callback finds nothing to resume.
     */
    fun onWriteConsent(granted: Boolean) {
        val pending = pendingConsent
        pendingConsent = null
        viewModelScope.launch { onWriteConsentBody(granted, pending) }
    }

    /** Reverts the last write: the earlier coordinates come back, or the field is cleared. */
    fun undoWrite() {
        val state = _uiState.value
        // The writing flag keeps an undo from overlapping a write or another undo.
        if (state.writing) return
        // Unavailable leaves the state untouched; Clear removes the file's coordinates; Restore
        // carries the earlier coordinates back into the file.
        val pending = when (
            val undo = PlaceRecognitionLocationWrite.undo(
                state.writtenLatitude,
                state.writtenLongitude,
                state.previousLatitude,
                state.previousLongitude,
            )
        ) {
            PlaceRecognitionLocationWrite.Undo.Unavailable -> return
            PlaceRecognitionLocationWrite.Undo.Clear -> PendingConsent.Clear
            is PlaceRecognitionLocationWrite.Undo.Restore -> PendingConsent.Restore(undo.latitude, undo.longitude)
        }
        _uiState.update { it.copy(writing = true, writeNotice = null) }
        viewModelScope.launch { applyFile(pending) }
    }

    /**
     * The server delete is tried only with a stored row and a token, and its failure is ignored.
     * The local row and result are removed either way, while the typed hints stay on screen.
     */
    fun deleteRecognition() {
        val photo = photo ?: return
        viewModelScope.launch {
            val stored = runCatching { dao.get(photo.id) }.getOrNull()
            val token = tokenStore.getAccessToken()
            if (stored != null && !token.isNullOrBlank()) {
                runCatching { client.delete(stored.imageSha256, token) }
            }
            runCatching { dao.delete(photo.id) }
            _uiState.update {
                it.copy(
                    result = null,
                    candidates = emptyList(),
                    selectedCandidateId = null,
                    candidatesSearchFailed = false,
                    status = null,
                )
            }
        }
    }

    fun clearWriteNotice() = _uiState.update { it.copy(writeNotice = null) }

    /**
     * A null pending covers a consent answer with nothing waiting; writing is reset so the screen
     * is not left busy.
     */
    internal suspend fun applyFile(pending: PendingConsent?) {
        val photo = photo
        if (photo == null || pending == null) {
            _uiState.update { it.copy(writing = false) }
            return
        }
        // Apply and Restore make the same file call and differ only in how recordWrite stores
        // them.
        val write = when (pending) {
            is PendingConsent.Apply -> mediaWriter.write(photo, pending.latitude, pending.longitude)
            is PendingConsent.Restore -> mediaWriter.write(photo, pending.latitude, pending.longitude)
            PendingConsent.Clear -> mediaWriter.clear(photo)
        }
        when (write) {
            PlaceRecognitionFileWrite.Written -> recordWrite(photo, pending)
            is PlaceRecognitionFileWrite.NeedsConsent -> {
                // The action waits here with writing still true until onWriteConsent delivers the
                // user's answer.
                pendingConsent = pending
                _writeConsent.emit(write.intentSender)
            }
            PlaceRecognitionFileWrite.Failed -> {
                // Only Apply has staged coordinates to drop.
                if (pending is PendingConsent.Apply) clearStagedWrite()
                _uiState.update { it.copy(writing = false, writeNotice = PlaceWriteNotice.Failed) }
            }
        }
    }

    internal fun clearStagedWrite() {
        stagedWrite = null
    }

    private suspend fun recordWrite(photo: TimelinePhoto, pending: PendingConsent) {
        val state = _uiState.value
        val (latitude, longitude, notice) = when (pending) {
            is PendingConsent.Apply -> Triple(pending.latitude, pending.longitude, null)
            is PendingConsent.Restore -> Triple(pending.latitude, pending.longitude, PlaceWriteNotice.Restored)
            PendingConsent.Clear -> Triple(null, null, PlaceWriteNotice.Undone)
        }
        // An Apply remembers what it replaced; an undo leaves nothing to undo again.
        val written = if (pending is PendingConsent.Apply) stagedWrite else null
        val previousLatitude = if (pending is PendingConsent.Apply) state.photoLatitude else null
        val previousLongitude = if (pending is PendingConsent.Apply) state.photoLongitude else null
        clearStagedWrite()
        // Later mediaWriter calls receive this copy, which carries the coordinates just written.
        this.photo = photo.copy(latitude = latitude, longitude = longitude)
        // A failed read or upsert is ignored, so the screen still shows the write even if the row
        // was not updated.
        runCatching {
            dao.get(photo.id)?.let { stored ->
                dao.upsert(
                    stored.copy(
                        writtenLatitude = written?.first,
                        writtenLongitude = written?.second,
                        previousLatitude = previousLatitude,
                        previousLongitude = previousLongitude,
                    ),
                )
            }
        }
        _uiState.update {
            it.copy(
                writing = false,
                writeNotice = notice,
                photoLatitude = latitude,
                photoLongitude = longitude,
                writtenLatitude = written?.first,
                writtenLongitude = written?.second,
                previousLatitude = previousLatitude,
                previousLongitude = previousLongitude,
                locationEpoch = it.locationEpoch + 1,
            )
        }
    }

    /**
     * The photo coordinates are taken from state before the finder suspends.
     */
    private suspend fun loadCandidates(result: PlaceRecognitionResult, dismissedKeys: String?) {
        val state = _uiState.value
        _uiState.update { it.copy(candidatesLoading = true, candidatesSearchFailed = false) }
        val lookup = runCatching {
            candidateFinder.find(result, state.photoLatitude, state.photoLongitude)
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            // Any other failure shows an empty list with searchFailed set.
            PlaceCandidateLookup(emptyList(), searchFailed = true)
        }
        val visible = PlaceRecognitionDismissals.visible(lookup.candidates, dismissedKeys)
        _uiState.update {
            it.copy(
                candidates = visible,
                candidatesLoading = false,
                candidatesSearchFailed = lookup.searchFailed,
                selectedCandidateId = PlaceRecognitionSelection.initialId(visible, it.photoLatitude, it.photoLongitude),
            )
        }
    }

    private fun finishRecognition(status: PlaceRecognitionFailure) {
        _uiState.update { it.copy(phase = PlaceRecognitionUiState.Phase.Ready, status = status) }
    }

    /**
     * A blank or undecodable payload gives null, which load shows as no result and so loads no
     * candidates.
     */
    private fun decode(payload: String): PlaceRecognitionResult? =
        payload.takeIf { it.isNotBlank() }
            ?.let { runCatching { json.decodeFromString(PlaceRecognitionResult.serializer(), it) }.getOrNull() }
}
