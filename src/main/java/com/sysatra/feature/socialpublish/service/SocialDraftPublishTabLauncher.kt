/*
 * Turns a media selection into a draft-open action. The join coordinator builds a payload, then
 * the publish tab switches to its drafts segment and an open-draft request follows. Toast data
 * from both steps goes back to the caller.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SocialDraftPublishTabLauncher @Inject constructor(
    private val joinCoordinator: SocialDraftJoinCoordinator,
    private val publishTabCoordinator: PublishTabCoordinator,
) {
    /**
     * 收口"加入草稿面板"副作用：协程内计算 → 跳发布 tab 草稿分段 → 请求打开草稿编辑 sheet。
     */
    suspend fun launch(selectedMediaIds: List<Long>): LaunchResult {
        // An empty selection returns before the coordinator is called, with no toast data.
        if (selectedMediaIds.isEmpty()) return LaunchResult(success = false)
        val result = joinCoordinator.makePayload(selectedMediaIds)
        // A null payload means the join failed, but the entry toast still reaches the caller.
        val payload = result.payload ?: return LaunchResult(
            success = false,
            entryToastRes = result.entryToastRes,
            entryToastCount = result.entryToastCount,
        )
        publishTabCoordinator.requestSegment(PublishTabSegment.DRAFTS)
        publishTabCoordinator.requestOpenSocialDraft(
            SocialDraftOpenRequest(
                sessionId = payload.sessionId,
                mediaIds = if (payload.isAppend) null else selectedMediaIds,
                isNew = !payload.isAppend,
            ),
        )
        return LaunchResult(
            success = true,
            entryToastRes = result.entryToastRes,
            entryToastCount = result.entryToastCount,
            joinToastRes = payload.joinToastRes,
            joinToastArgs = payload.joinToastArgs,
        )
    }

    data class LaunchResult(
        val success: Boolean,
        val entryToastRes: Int? = null,
        val entryToastCount: Int? = null,
        val joinToastRes: Int? = null,
        val joinToastArgs: List<Any> = emptyList(),
    )
}
