/*
 * Hands one-shot navigation requests to the publish tab and remembers its last selected segment.
 * Each pending request lives in a state flow. A request method sets it, and the matching consume
 * method returns it and resets it, so a request is acted on once. The selected segment is
 * persisted in a preferences DataStore, and the long-form resume payload is held beside the draft
 * request but cleared on its own.
 */
package com.sysatra.feature.socialpublish.service

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate at file level gives one DataStore per process for this file name.
 */
private val Context.publishTabDataStore by preferencesDataStore(name = "sysatra_publish_tab")

/**
 * 发布 Tab 内二级入口与跨 Tab 跳转协调器。
 */
@Singleton
class PublishTabCoordinator @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private object Key {
        val segment = stringPreferencesKey("sysatra.publishTab.segment")
    }

    // Null means no segment request is waiting.
    private val _pendingSegment = MutableStateFlow<PublishTabSegment?>(null)
    val pendingSegment: StateFlow<PublishTabSegment?> = _pendingSegment.asStateFlow()

    private val _pendingOpenTimelineSocialPick = MutableStateFlow(false)
    val pendingOpenTimelineSocialPick: StateFlow<Boolean> = _pendingOpenTimelineSocialPick.asStateFlow()

    private val _pendingOpenSocialDraft = MutableStateFlow<SocialDraftOpenRequest?>(null)
    val pendingOpenSocialDraft: StateFlow<SocialDraftOpenRequest?> = _pendingOpenSocialDraft.asStateFlow()

    /** 待消费的长文历史回显（请求打开社媒草稿时写入）。 */
    private var pendingLongformResume: LongformHistoryResumePayload? = null

    fun requestSegment(segment: PublishTabSegment) {
        _pendingSegment.value = segment
    }

    // Returns the pending segment and clears it, so a second call returns null until the next
    // request.
    fun consumeSegment(): PublishTabSegment? {
        val value = _pendingSegment.value
        _pendingSegment.value = null
        return value
    }

    fun requestOpenTimelineSocialPick() {
        _pendingOpenTimelineSocialPick.value = true
    }

    // Returns true once per request and then resets to false.
    fun consumeOpenTimelineSocialPick(): Boolean {
        val requested = _pendingOpenTimelineSocialPick.value
        _pendingOpenTimelineSocialPick.value = false
        return requested
    }

    // fromRaw receives null when no segment has been saved yet.
    val savedSegmentFlow: Flow<PublishTabSegment> =
        context.publishTabDataStore.data.map { prefs ->
            PublishTabSegment.fromRaw(prefs[Key.segment])
        }

    // Reads the current stored value once instead of collecting updates.
    suspend fun savedSegment(): PublishTabSegment = savedSegmentFlow.first()

    suspend fun saveSegment(segment: PublishTabSegment) {
        context.publishTabDataStore.edit { it[Key.segment] = segment.rawValue }
    }

    /** 请求打开社媒草稿，并暂存其中的长文回显参数。 */
    fun requestOpenSocialDraft(request: SocialDraftOpenRequest) {
        // The resume payload is stored before the flow emits, so a collector reacting to the
        // request can already consume it.
        pendingLongformResume = request.longformResume
        _pendingOpenSocialDraft.value = request
    }

    // Consuming the resume does not clear the pending draft request, and consuming the draft does
    // not clear the resume.
    fun consumeLongformResume(): LongformHistoryResumePayload? {
        val resume = pendingLongformResume
        pendingLongformResume = null
        return resume
    }

    // Returns the pending draft request and resets it to null.
    fun consumeOpenSocialDraft(): SocialDraftOpenRequest? {
        val request = _pendingOpenSocialDraft.value
        _pendingOpenSocialDraft.value = null
        return request
    }
}
