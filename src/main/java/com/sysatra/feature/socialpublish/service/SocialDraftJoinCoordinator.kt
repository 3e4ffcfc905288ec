/*
 * Turns a list of selected local media ids into a JoinResult that either starts a new social draft
 * session or appends the media to the current draft. makePayload loads asset rows, has
 * SocialPublishDraftPresenter build and check draft records, then checks the current draft id from
 * CurrentSocialDraftStore against the session stored in CaptionGenerationHistoryStore.
 * CurrentSocialDraftJoinPolicy chooses the action. On append, the merged ordered refs are written
 * to the history store before the current draft store is updated. All work runs on Dispatchers.IO,
 * and a current draft id whose session is missing or not editable is cleared along the way.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.CurrentSocialDraftJoinAction
import com.sysatra.feature.socialpublish.domain.CurrentSocialDraftJoinPolicy
import com.sysatra.feature.socialpublish.domain.SocialDraftEditingPolicy
import com.sysatra.feature.socialpublish.domain.SocialDraftPhotoAppendPolicy
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a media selection into a [JoinResult] using [SocialPublishDraftPresenter] and
 * [com.sysatra.feature.socialpublish.domain.SocialDraftPhotoAppendPolicy].
 */
@Singleton
class SocialDraftJoinCoordinator @Inject constructor(
    private val database: SysaTraDatabase,
    private val historyStore: CaptionGenerationHistoryStore,
    private val currentSocialDraftStore: CurrentSocialDraftStore,
) {
    /**
     * sessionId is a fresh random UUID for a new session or the current draft id on append.
     * isAppend is true, and joinToastRes and joinToastArgs are set, only in the append branch.
     */
    data class JoinPayload(
        val records: List<LocalAssetEntity>,
        val orderedRefs: List<String>,
        val sessionId: String,
        val isAppend: Boolean,
        val joinToastRes: Int? = null,
        val joinToastArgs: List<Any> = emptyList(),
    )

    /**
     * A null payload means no draft is opened. The entry toast fields are copied from the
     * presenter's entry result in every branch, so callers can still show them.
     */
    data class JoinResult(
        val payload: JoinPayload?,
        val entryToastRes: Int? = null,
        val entryToastCount: Int? = null,
    )

    /**
     * Loads the selected assets, validates them through the presenter, then either appends them to the
     * editable current draft or starts a new session with a fresh [JoinPayload.sessionId].
     */
    suspend fun makePayload(selectedMediaIds: List<Long>): JoinResult =
        withContext(Dispatchers.IO) {
            /**
             * Ids without a stored row are dropped. Keys are mediaId strings to match the string
             * id set passed to the presenter, and duplicate ids collapse to one entry.
             */
            val mediaById = selectedMediaIds.mapNotNull { id -> database.localAssetDao().getById(id) }
                .associateBy { it.mediaId.toString() }
            val draftRecords = SocialPublishDraftPresenter.recordsForDraft(
                selectedMediaIds.map { it.toString() }.toSet(),
                mediaById,
            )
            /**
             * When the presenter's result has no payload, the method stops here and returns only
             * its toast fields.
             */
            val entryError = SocialPublishDraftPresenter.entryResult(draftRecords)
            if (entryError.payload == null) {
                return@withContext JoinResult(
                    payload = null,
                    entryToastRes = entryError.entryToastRes,
                    entryToastCount = entryError.entryToastCount,
                )
            }
            /**
             * With no current draft, editable is false. If the id points at a session that no
             * longer exists, the store is cleared so later calls do not see a stale id.
             */
            val currentId = currentSocialDraftStore.currentDraftId.value
            val editable = if (currentId == null) {
                false
            } else {
                val session = historyStore.fetchSession(currentId)
                if (session != null) {
                    SocialDraftEditingPolicy.isEditableDraft(session.deliverBatchIdRaw)
                } else {
                    currentSocialDraftStore.clearCurrent()
                    false
                }
            }
            /**
             * The action also depends on whether the draft preview is currently presented, not
             * only on editability.
             */
            val action = CurrentSocialDraftJoinPolicy.action(
                currentId,
                editable,
                currentSocialDraftStore.isDraftPreviewPresented.value,
            )
            when (action) {
                is CurrentSocialDraftJoinAction.CreateNew -> {
                    // A current draft that exists but is not editable is cleared before the new
                    // session starts. A missing session was already cleared above.
                    if (currentId != null && !editable) {
                        currentSocialDraftStore.clearCurrent()
                    }
                    val records = entryError.payload.records
                    JoinResult(
                        payload = JoinPayload(
                            records = records,
                            orderedRefs = records.map { it.mediaId.toString() },
                            sessionId = UUID.randomUUID().toString(),
                            isAppend = false,
                        ),
                        entryToastRes = entryError.entryToastRes,
                        entryToastCount = entryError.entryToastCount,
                    )
                }
                is CurrentSocialDraftJoinAction.Append -> {
                    // Append without a current id yields no payload but still passes the entry
                    // toasts through.
                    if (currentId == null) {
                        JoinResult(
                            payload = null,
                            entryToastRes = entryError.entryToastRes,
                            entryToastCount = entryError.entryToastCount,
                        )
                    } else {
                        // The session is fetched and checked again, so a draft that vanished or
                        // stopped being editable since the first check falls back to a new session
                        // with a new UUID.
                        val draft = historyStore.fetchSession(currentId)
                        if (draft == null || !SocialDraftEditingPolicy.isEditableDraft(draft.deliverBatchIdRaw)) {
                            currentSocialDraftStore.clearCurrent()
                            val records = entryError.payload.records
                            JoinResult(
                                payload = JoinPayload(
                                    records = records,
                                    orderedRefs = entryError.payload.records.map { it.mediaId.toString() },
                                    sessionId = UUID.randomUUID().toString(),
                                    isAppend = false,
                                ),
                                entryToastRes = entryError.entryToastRes,
                                entryToastCount = entryError.entryToastCount,
                            )
                        } else {
                            // existingCount counts every stored ref. loadedExisting skips refs
                            // that do not parse as Long or have no asset row, so it can be shorter
                            // than existingRefs.
                            val existingRefs = historyStore.parseOrderedRefs(draft.orderedRefsRaw)
                            val existingCount = existingRefs.size
                            val loadedExisting = existingRefs.mapNotNull { ref ->
                                ref.toLongOrNull()?.let { database.localAssetDao().getById(it) }
                            }
                            val outcome = SocialDraftPhotoAppendPolicy.merge(
                                existingRefs,
                                loadedExisting,
                                entryError.payload.records,
                            )
                            // The merged order is persisted first. The current draft store then
                            // gets the same id with the new ref count, and the timeline photo pick
                            // handoff for that draft is ended.
                            historyStore.updateOrderedRefs(currentId, outcome.orderedRefs)
                            currentSocialDraftStore.setCurrent(currentId, outcome.orderedRefs.size)
                            currentSocialDraftStore.endTimelinePhotoPickHandoff(currentId)
                            // Example: 3 existing refs merged to 5 gives added 2 and toast args
                            // [2, 5]. If the merge yields fewer refs than before, added is clamped
                            // to 0.
                            val added = maxOf(0, outcome.orderedRefs.size - existingCount)
                            JoinResult(
                                payload = JoinPayload(
                                    records = outcome.records,
                                    orderedRefs = outcome.orderedRefs,
                                    sessionId = currentId,
                                    isAppend = true,
                                    joinToastRes = SocialPublishEntryCopy.joinDraftAddedRes(),
                                    joinToastArgs = listOf(added, outcome.orderedRefs.size),
                                ),
                                entryToastRes = entryError.entryToastRes,
                                entryToastCount = entryError.entryToastCount,
                            )
                        }
                    }
                }
            }
        }

    /**
     * Runs the policy check on the IO dispatcher, since it reads the current draft store and the
     * history store.
     */
    suspend fun hasEditableCurrentDraft(): Boolean = withContext(Dispatchers.IO) {
        CurrentSocialDraftJoinPolicy.hasEditableCurrentDraft(
            currentSocialDraftStore,
            historyStore,
        )
    }
}
