/*
 * Decides whether a presentation group may be dissolved and whether expanding it must first fetch
 * server members. Both checks pass only when the scene-grouping feature is on, the read policy
 * says server presentation metadata applies, and the member count is known and at least two.
 */
package com.sysatra.feature.albums

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.feature.common.AlbumPresentationReadPolicy

internal object PresentationDissolvePolicy {
  fun canDissolvePresentationGroup(
    createdByCurrentUser: Boolean,
    visibility: String,
    loadsDetailViaAlbumAccess: Boolean,
    presentationMemberCount: Int?,
  ): Boolean {
    if (!SceneGroupingFeature.isEnabled()) return false
    if (!createdByCurrentUser) return false
    if (!AlbumPresentationReadPolicy.usesServerPresentationMetadata(visibility, loadsDetailViaAlbumAccess)) {
      return false
    }
    // A null count also fails, so dissolving needs two or more known members.
    return presentationMemberCount != null && presentationMemberCount >= 2
  }

  /**
   * 满足「有服务端展示成员可拉取」时，展开前需要先请求 presentation-members；
   * 与详情是否已加载成员列表无关。
   */
  fun shouldFetchServerMembersForExpand(
    visibility: String,
    loadsDetailViaAlbumAccess: Boolean,
    presentationGroupId: Long?,
    presentationMemberCount: Int?,
  ): Boolean {
    if (!SceneGroupingFeature.isEnabled()) return false
    if (presentationGroupId == null || presentationGroupId <= 0L) return false
    if (!AlbumPresentationReadPolicy.usesServerPresentationMetadata(visibility, loadsDetailViaAlbumAccess)) {
      return false
    }
    return presentationMemberCount != null && presentationMemberCount >= 2
  }
}
