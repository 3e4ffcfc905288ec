/*
 * Holds one immutable snapshot of the place-recognition screen: the phase, the editable
 * country/province/city/note fields, the recognition result and remaining credits, nearby
 * candidates and the selection, the photo's coordinates, and the coordinates of a write alongside
 * those it replaced. Callers change it by copying with new fields, as the consent handler does
 * when it clears writing.
 */
package com.sysatra.feature.timeline.place

import com.sysatra.feature.socialpublish.service.PlaceRecognitionResult
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate

/**
 * Every field has a default, so a no-argument instance is the starting state: Preparing, no
 * result, no candidates, signed out and not writing.
 */
data class PlaceRecognitionUiState(
    val phase: Phase = Phase.Preparing,
    val country: String = "",
    val province: String = "",
    val city: String = "",
    val note: String = "",
    val status: PlaceRecognitionFailure? = null,
    val creditsRemaining: Int? = null,
    val result: PlaceRecognitionResult? = null,
    val canRecognize: Boolean = false,
    val signedIn: Boolean = false,
    // 候选地点、加载/搜索失败态、当前选中的候选 id(null = 未选)。
    val candidates: List<NearbyPOICandidate> = emptyList(),
    val candidatesLoading: Boolean = false,
    val candidatesSearchFailed: Boolean = false,
    val selectedCandidateId: String? = null,
    val photoLatitude: Double? = null,
    val photoLongitude: Double? = null,
    // 当前媒体是否视频
    val isVideo: Boolean = false,
    // 写入的坐标
    val writtenLatitude: Double? = null,
    val writtenLongitude: Double? = null,
    // 写入前的坐标（原本无坐标则为 null）
    val previousLatitude: Double? = null,
    val previousLongitude: Double? = null,
    val writing: Boolean = false,
    val writeNotice: PlaceWriteNotice? = null,
    val locationEpoch: Int = 0,
) {
    enum class Phase { Preparing, Ready, Recognizing }
}
