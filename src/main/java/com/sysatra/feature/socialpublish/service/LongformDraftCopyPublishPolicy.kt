package com.sysatra.feature.socialpublish.service

import android.util.Log
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftLifecycle
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformLocalDraftID
import com.sysatra.feature.socialpublish.domain.LongformNotice

/**
 * Mark-published after public copy uses the **server draft token**.
 *
 *  Rules:
 *  - Attempt only when the lifecycle is `draft` (a missing lifecycle counts as `draft`).
 *  - Skip when token is local.
 */
object LongformDraftCopyPublishPolicy {
    private const val TAG = "longform.publish"

    data class Result(
        val draft: ArticleDraftResponse? = null,
        val notice: LongformNotice? = null,
    )

    /** Whether we should call mark-published after a successful copy. */
    fun shouldAttemptMarkPublished(draft: ArticleDraftResponse): Boolean {
        /**
         * A null lifecycle is treated as a draft, so responses without the field still get marked
         * published.
         */
        val lifecycle = draft.lifecycle ?: ArticleDraftLifecycle.DRAFT.rawValue
        if (lifecycle != ArticleDraftLifecycle.DRAFT.rawValue) {
            return false
        }
        return !LongformLocalDraftID.isLocal(draft.token)
    }

    /**
     * Attempt mark-published after copy. Returns the updated draft and a done notice on success;
     * otherwise returns no draft and a typed notice ([LongformNotice]) for UI (toast / inline) —
     * never fails the copy action.
     */
    suspend fun markPublishedAfterCopy(
        draft: ArticleDraftResponse,
        client: ArticleDraftClient,
    ): Result {
        if (!shouldAttemptMarkPublished(draft)) {
            // Only the local-token skip is logged. A non-draft lifecycle returns quietly.
            if (LongformLocalDraftID.isLocal(draft.token)) {
                Log.i(TAG, "skip markPublished for local token=${draft.token.take(16)}…")
            }
            // An empty Result means no draft update and no notice for the UI.
            return Result()
        }
        return try {
            val updated = client.markPublished(draft.token)
            Result(draft = updated, notice = LongformNotice.Res(LongformArticleCopy.markPublishedDoneRes()))
        } catch (error: ArticleDraftError) {
            // Typed draft errors keep their own notice, wrapped in the failure message. Tokens are
            // shortened in logs.
            Log.w(TAG, "markPublished failed token=${draft.token.take(12)}… error=${error.userMessage()}")
            Result(
                notice = LongformNotice.Wrapped(
                    R.string.longform_copy_mark_published_failed,
                    error.notice(),
                ),
            )
        } catch (error: Exception) {
            // Any other failure shows a transport-error notice. Nothing is rethrown, so the
            // caller's copy action is not failed.
            Result(
                notice = LongformNotice.Wrapped(
                    R.string.longform_copy_mark_published_failed,
                    LongformNotice.Res(LongformArticleCopy.errorTransportRes()),
                ),
            )
        }
    }
}
